package e8;

import android.content.Intent;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;

import java.util.ArrayList;

import app.floorplan.FloorPlanFragment;

/** A child map (a map row) at its place on its parent map; a tap opens it. */
public class GroupOverlay extends MapOverlay {
    public final String mapId;
    private final String eventId;

    public GroupOverlay(FloorPlanFragment fragment, DataRecord map, float mapScale) {
        super(fragment, map, "x", "y", "title", mapScale);
        mapId = map.getString("id");
        eventId = map.getString("eventid");
    }

    /** Opens the child map with the selected exhibitor groups marked. */
    public void setSelectedIds(ArrayList<String> groupIds) {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("mapid", mapId);
        if (groupIds != null) intent.putStringArrayListExtra("groupid", groupIds);
        Navigator.open(fragment.getActivity(), intent, Navigator.MAP_SCREEN, name);
    }
}
