package e8;

import com.melvovio.app.utils.DataRecord;

import app.floorplan.FloorPlanFragment;

/** A session's room on the floor plan. */
public class SessionOverlay extends MapOverlay {
    public SessionOverlay(FloorPlanFragment fragment, DataRecord session, String xField, String yField, float mapScale) {
        super(fragment, session, xField, yField, "name", mapScale);
    }
}
