package app.session;

/** The user's session: read-only when the event does not let users edit their profile. */
public class Session {
    private final boolean readOnly;

    public Session(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
