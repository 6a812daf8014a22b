package menu;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import localization.Translations;

/**
 * The launcher's options menu: item 416 opens the settings (handled by the launcher).
 */
public class MenuHelper {
    public static final int SETTINGS = 416;

    public static void createMenu(Menu menu, MenuInflater inflater, String eventId, Object filter, Activity activity) {
        menu.add(Menu.NONE, SETTINGS, Menu.NONE, Translations.translate("settings_title_page"));
    }

    /** Handles the menu's items other than the settings; it has none yet. */
    public static boolean onItemSelected(MenuItem item, String eventId, Object filter, Activity activity) {
        return false;
    }
}
