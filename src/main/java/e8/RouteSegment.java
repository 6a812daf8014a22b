/*
 * A MapOverlay whose default view gets a click listener. Tapping opens the map screen for
 * otherMapId, passing the event id, the route's start and end point ids and doNotRemoveSelection,
 * with that map's title from the map table as the screen title. Its position is given in map units
 * and scaled by mapScale like any other marker.
 */
package e8;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.melvovio.app.utils.Navigator;

import app.floorplan.FloorPlanFragment;
import database.Database;

/** An arrow where the route leaves this map; a tap opens the other map, which shows the same route. */
public class RouteSegment extends MapOverlay {
    private final String otherMapId, eventId, startId, endId;

    public RouteSegment(FloorPlanFragment fragment, float mapX, float mapY, float mapScale, String otherMapId, String eventId,
                        String startId, String endId) {
        super(fragment, mapX, mapY, mapScale);
        this.otherMapId = otherMapId;
        this.eventId = eventId;
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    protected View createView(Context context, Bitmap icon) {
        View arrow = super.createView(context, icon);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("eventid", eventId);
                intent.putExtra("mapid", otherMapId);
                intent.putExtra("startId", startId);
                intent.putExtra("endId", endId);
                intent.putExtra("doNotRemoveSelection", true);
                // The title is read from the database when the tap happens. If no map row has that
                // id, getFirst returns an empty record.
                Navigator.open(fragment.getActivity(), intent, Navigator.MAP_SCREEN, Database.getFirst("map", "id", otherMapId).get("title"));
            }
        });
        return arrow;
    }
}
