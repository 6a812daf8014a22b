package menu;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.views.Cell;

import database.Database;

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

    /** Adds a cell that opens the event's check-in module (93), when the event has one. */
    public static void addCheckInCell(LinearLayout container, String eventId, Object filter, final Activity activity, boolean icon, boolean arrow, boolean header) {
        final DataRecord checkin = Database.firstRow("launchers", "eventid = ? AND moduletypeid = ?", eventId, "93");
        if (checkin.get("id") == null) return;
        Cell cell = new Cell(activity, Translations.translate("checkin_action_checkin"), arrow);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LauncherHelper.openModule(activity, checkin.get("id"));
            }
        });
        container.addView(cell);
    }
}
