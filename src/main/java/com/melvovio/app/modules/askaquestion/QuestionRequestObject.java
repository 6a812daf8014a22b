package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.modules.voting.VotingRequestObject;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.List;

/** The parameters of a question call (the voting calls' request, for questions). */
public class QuestionRequestObject extends VotingRequestObject {
    public QuestionRequestObject(List<ParcelableNameValuePair> params, boolean post) {
        super(params, post);
    }
}
