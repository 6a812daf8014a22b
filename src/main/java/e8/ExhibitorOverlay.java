package e8;

import com.melvovio.app.utils.DataRecord;

import app.floorplan.FloorPlanFragment;

/** An exhibitor (bravano row) on the floor plan. */
public class ExhibitorOverlay extends MapOverlay {
    public ExhibitorOverlay(FloorPlanFragment fragment, DataRecord exhibitor, String xField, String yField, float mapScale) {
        super(fragment, exhibitor, xField, yField, "name", mapScale);
    }
}
