package com.pubnub.api;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the PubNub client: PubNub's network is a messaging host that can't be had here.
 * It keeps the channels the app is subscribed to and gets push for, and lets the app leave them;
 * the chat's messages travel through the backend (app.inbox2.ChatManager).
 */
public class PubNub {
    private final Set<String> subscribed = new HashSet<>();
    private final Set<String> push = new HashSet<>();

    public Set<String> getSubscribedChannels() {
        return subscribed;
    }

    public Channels subscribe() {
        return new Channels(subscribed, true);
    }

    public Channels unsubscribe() {
        return new Channels(subscribed, false);
    }

    public Channels removePushNotificationsFromChannels() {
        return new Channels(push, false);
    }

    /** A call on some channels: adds them to a set or takes them out. */
    public static class Channels {
        private final Set<String> set;
        private final boolean add;
        private List<String> channels;

        Channels(Set<String> set, boolean add) {
            this.set = set;
            this.add = add;
        }

        public Channels channels(List<String> channels) {
            this.channels = channels;
            return this;
        }

        public void execute() {
            synchronized (set) {
                if (add) set.addAll(channels);
                else set.removeAll(channels);
            }
        }

        public Boolean sync() throws PubNubException {
            if (channels == null || channels.isEmpty()) throw new PubNubException("no channels");
            execute();
            return true;
        }
    }
}
