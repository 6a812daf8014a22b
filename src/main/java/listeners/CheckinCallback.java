package listeners;

/** How a check-in call (checkin.CheckinCountTask) went. */
public interface CheckinCallback {
    void onStart();

    void onSuccess();

    void onError(String message);
}
