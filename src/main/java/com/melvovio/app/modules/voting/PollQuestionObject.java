package com.melvovio.app.modules.voting;

import java.util.ArrayList;
import java.util.List;

/** A question of a poll to vote on; answered "1" when the user has. */
public class PollQuestionObject {
    private String id, question, answered;
    private List<Option> options = new ArrayList<>();

    public String getId() { return id; }

    public String getQuestion() { return question; }

    public String getAnswered() { return answered; }

    public List<Option> getOptions() { return options; }
}
