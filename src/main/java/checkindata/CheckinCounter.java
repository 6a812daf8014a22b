package checkindata;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventSession;

import java.util.List;
import java.util.UUID;

import database.Database;

/**
 * The check-ins of a parent (the event or a session) from the local checkins table: who has
 * checked in, who is in now and who has checked out, each attendee by their latest action.
 * New check-ins are kept unsynced until checkindata.SyncTask sends them.
 */
public class CheckinCounter {
    private final String parentType, parentId;

    public CheckinCounter(Context context, String parentType, String parentId) {
        this.parentType = parentType;
        this.parentId = parentId;
    }

    /** The attendees of the mode (0 all checked in, 1 in now, 2 checked out) with their latest check-in, newest first. */
    public List<DataRecord> getAttendees(int mode) {
        return Database.rawQueryList("SELECT checkins.*, registrant.firstname, registrant.name, registrant.company, registrant.imageurl "
                + "FROM checkins LEFT JOIN registrant ON registrant.id = checkins.attendeeid "
                + "WHERE parenttype = ? AND parentid = ? AND deleted != '1' AND CAST(time AS INTEGER) = (SELECT MAX(CAST(latest.time AS INTEGER)) "
                + "FROM checkins latest WHERE latest.attendeeid = checkins.attendeeid AND latest.parenttype = checkins.parenttype "
                + "AND latest.parentid = checkins.parentid AND latest.deleted != '1')"
                + (mode == 1 ? " AND action = 'checkin'" : mode == 2 ? " AND action != 'checkin'" : "")
                + " GROUP BY checkins.attendeeid ORDER BY CAST(time AS INTEGER) DESC", new String[]{parentType, parentId});
    }

    public int getTotal() {
        return getAttendees(0).size();
    }

    public int getIn() {
        return getAttendees(1).size();
    }

    public int getOut() {
        return getAttendees(2).size();
    }

    /** Checks out everyone who is in now. */
    public void checkOutAll() {
        for (DataRecord attendee : getAttendees(1)) record(attendee.get("attendeeid"), parentType, parentId, false);
    }

    /** Keeps a check-in (or check-out) of the attendee, now, to be synced. */
    public static void record(String attendeeId, String parentType, String parentId, boolean checkIn) {
        ContentValues values = new ContentValues();
        values.put("id", UUID.randomUUID().toString());
        values.put("eventid", EventSession.getInstance().getEventId());
        values.put("attendeeid", attendeeId);
        values.put("parenttype", parentType);
        values.put("parentid", parentId);
        values.put("time", String.valueOf(System.currentTimeMillis()));
        values.put("action", checkIn ? "checkin" : "checkout");
        values.put("synced", "0");
        Database.replace("checkins", values);
    }

    /** Takes the check-in back; the next sync tells the backend. */
    public static void deleteCheckin(Context context, String checkinId) {
        ContentValues values = new ContentValues();
        values.put("deleted", "1");
        values.put("synced", "0");
        Database.update("checkins", values, "id = ?", new String[]{checkinId});
    }
}
