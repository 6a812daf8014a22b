package com.melvovio.app.modules.voting;

import java.util.ArrayList;
import java.util.List;

/** A voting call's answer: status "200" (backend) or "dbsuccess" (stored copy), an error key, the polls or the data. */
public class VotingResponseObject {
    private String status, error;
    private List<PollObject> polls = new ArrayList<>();
    private Object data;

    public VotingResponseObject(String status, String error) {
        this.status = status;
        this.error = error;
    }

    public String getStatus() { return status; }

    public String getError() { return error; }

    public List<PollObject> getPolls() { return polls; }

    public void setPolls(List<PollObject> polls) { this.polls = polls; }

    public Object getData() { return data; }

    public void setData(Object data) { this.data = data; }
}
