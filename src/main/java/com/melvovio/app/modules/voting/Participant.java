package com.melvovio.app.modules.voting;

/** Someone who voted, as the poll card shows them. */
public class Participant {
    private String firstname, lastname, imageurl;

    public String getFirstName() { return firstname; }

    public String getLastName() { return lastname; }

    public String getImageUrl() { return imageurl; }
}
