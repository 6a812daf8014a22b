package com.pubnub.api;

/** Stand-in for PubNub's error (see PubNub): a call that can't be made. */
public class PubNubException extends Exception {
    public PubNubException(String message) {
        super(message);
    }
}
