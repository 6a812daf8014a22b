package app.polls;

public interface PollListener {
    /*
     *  Обновляет список голосований
     */
    void refresh();

}
