package com.melvovio.app.modules.voting;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.List;

/** The parameters of a voting call; post: sent as a POST. */
public class VotingRequestObject {
    private final List<ParcelableNameValuePair> params;
    private final boolean post;

    public VotingRequestObject(List<ParcelableNameValuePair> params, boolean post) {
        this.params = params;
        this.post = post;
    }

    public List<ParcelableNameValuePair> getParams() { return params; }

    public boolean isPost() { return post; }
}
