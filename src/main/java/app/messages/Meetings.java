package app.messages;

import android.content.Context;

import localization.Translations;

/** Meeting requests among the messages. */
public class Meetings {
    /** The answer to a meeting request: "1" accepted, "0" declined, "" none yet; null: not a meeting. */
    public static class MeetingStatus {
        private final String confirmed;

        public MeetingStatus(Context context, String confirmed) {
            this.confirmed = confirmed;
        }

        public boolean hasLabel() {
            return confirmed != null;
        }

        public String getLabel() {
            return Translations.get("1".equals(confirmed) ? "meeting_label_accepted" : "0".equals(confirmed) ? "meeting_label_declined" : "meeting_label_pending");
        }

        /** Answered, or not a meeting: nothing left to do. */
        public boolean isRead() {
            return confirmed == null || !confirmed.isEmpty();
        }
    }
}
