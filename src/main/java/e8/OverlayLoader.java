/*
 * For one map of one event, runs two queries on a new thread. Placed bravano rows become
 * ExhibitorOverlays at their x1/y1 fields, and map rows whose parentId is this map become
 * GroupOverlays. All overlays are scaled by mapScale and passed together to the callback. Each
 * start() call spawns a separate thread.
 */
package e8;

import com.melvovio.app.utils.DataRecord;

import java.util.ArrayList;

import app.floorplan.FloorPlanFragment;
import database.Database;

/** Builds the tappable markers of a map off the main thread: its placed exhibitors and its child maps. */
public class OverlayLoader {
    public interface Callback {
        void onLoaded(ArrayList<MapOverlay> results);
    }

    private final FloorPlanFragment fragment;
    private final Callback callback;
    private final String mapId, eventId;
    private final float mapScale;

    public OverlayLoader(FloorPlanFragment fragment, Callback callback, String mapId, String eventId, float mapScale) {
        this.fragment = fragment;
        this.callback = callback;
        this.mapId = mapId;
        this.eventId = eventId;
        this.mapScale = mapScale;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<MapOverlay> overlays = new ArrayList<>();
                // Rows whose x1 and y1 are both '0' are left out, since those exhibitors have no
                // place on the map.
                for (DataRecord exhibitor : Database.queryWhere("bravano", "mapid = ? AND eventid = ? AND NOT (x1 = '0' AND y1 = '0')",
                        new String[]{mapId, eventId})) {
                    overlays.add(new ExhibitorOverlay(fragment, exhibitor, "x1", "y1", mapScale));
                }
                for (DataRecord map : Database.queryWhere("map", "parentId = ? AND eventid = ?", new String[]{mapId, eventId})) {
                    overlays.add(new GroupOverlay(fragment, map, mapScale));
                }
                // onLoaded runs on the loader thread, not the main thread, so the callback has to
                // switch threads before touching views. Exhibitors come first in the list,
                // followed by child maps.
                callback.onLoaded(overlays);
            }
        }).start();
    }
}
