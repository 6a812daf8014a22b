/*
 * Opens the event timeline for event 1001 and checks its layout against session data. It checks
 * the location pages in order and the hour column's first label. It also checks each session
 * view's top margin and height, which grow by 2dp per minute. A recursive finder locates a session
 * view by its title. The second test writes two extra sessions into the local database at the
 * keynote's times in Hall A, one of another event and one marked as a meeting, and passes a where
 * clause; neither extra session may show.
 */
package timeline;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DisplayUtils;

import org.junit.Test;

import java.util.Arrays;

import app.AppTest;

import static org.junit.Assert.assertEquals;
import static start.Start.texts;

/** The event timeline: an hour column, a page per location, sessions placed by their times. */
public class TimelineTest extends AppTest {
    /**
     * Returns the first view, depth-first, whose id is the session id and whose subtree has a
     * title equal to name; null if none.
     */
    private static View session(View root, String name) {
        if (root.getId() == R.id.session && texts(root, R.id.title).contains(name)) return root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = session(((android.view.ViewGroup) root).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void sessionsArePlacedByTheirTimesOnTheirLocationsPage() throws Exception {
        Activity timeline = screen("timeline.EventTimelineFragment", "eventid", "1001", "where", "");
        View root = timeline.getWindow().getDecorView();
        assertEquals(Arrays.asList("Hall A", "Hall B"), texts(root, R.id.location));
        // The hour column starts at the first session's hour; 2dp stand for a minute.
        assertEquals("09", texts(root, R.id.time).get(0));
        // Pixels per minute at this density; the data panel starts 120 minutes after 09:00 and
        // lasts 60, so its margin is 120 of these and its height 60.
        int minute = DisplayUtils.dpToPx(2.0F, timeline);
        RelativeLayout.LayoutParams panel = (RelativeLayout.LayoutParams) session(root, "Data panel").getLayoutParams();
        assertEquals(120 * minute, panel.topMargin);
        assertEquals(60 * minute, panel.height);
        // The keynote starts at the column's first hour, so its margin is 0.
        assertEquals(0, ((RelativeLayout.LayoutParams) session(root, "Opening keynote").getLayoutParams()).topMargin);
        assertEquals(Arrays.asList("09:00 - 10:00"), texts(session(root, "Opening keynote"), R.id.time));
    }

    @Test
    public void aFilteredTimelineShowsOnlyThisEventsSessionsAtEachLocation() throws Exception {
        com.melvovio.app.utils.DataRecord keynote = database.Database.getFirst("sessions", "id", "401");
        // Each row holds an id, an event id, a meeting flag and a name.
        for (String[] other : new String[][]{{"491", "1002", "0", "Elsewhere talk"}, {"492", "1001", "1", "Hall A meeting"}}) {
            // The keynote's start and end are copied, so only the event and the meeting flag set
            // these rows apart.
            database.Database.replace("sessions", com.melvovio.app.utils.EventAccess.values(new org.json.JSONObject().put("id", other[0])
                    .put("eventid", other[1]).put("meeting", other[2]).put("name", other[3]).put("location", "Hall A")
                    .put("startdate", keynote.get("startdate")).put("enddate", keynote.get("enddate"))));
        }
        Activity timeline = screen("timeline.EventTimelineFragment", "eventid", "1001", "where", "AND sessions.meeting = 0");
        View root = timeline.getWindow().getDecorView();
        assertEquals(Arrays.asList("Hall A", "Hall B"), texts(root, R.id.location));
        // Titles across all pages in order, with neither added session among them.
        assertEquals(Arrays.asList("Opening keynote", "Data panel"), texts(root, R.id.title));
    }
}
