package com.melvovio.app.utils;

/** One option of a list dialog (AlertDialogs.showList): its id and title. */
public class MenuOption {
    public final int id;
    public final String title;

    public MenuOption(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
