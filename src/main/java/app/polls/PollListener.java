package app.polls;

public interface PollListener {
    /*
     *  Обновляет список голосований
     */
    void refresh();

    /** Voting needs a login that the user has not done. */
    void onLoginRequired();

}
