/*
 * Static helpers over the local conversationmessage table, most of them scoped to the event id
 * held by EventSession. Reads either map rows to Message objects through findMessage and
 * queryMessages, or count unread rows. Writes set read to "1". The isnotification column splits
 * rows into notifications ('1') and ordinary messages ('0'), and the listing and counting queries
 * skip deleted rows. When no event id is active, every event-scoped method returns an empty list,
 * zero, false or nothing, without touching the database.
 */
package app.inbox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.StringUtils;

import database.Database;
import model.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageQueries {

    public static Message findMessage(int conversationId, int senderId, String timestamp) {
        // All three values are bound as parameters.
        String q = "SELECT * FROM conversationmessage WHERE conversationid = ? AND senderid = ? AND timestamp = ?";
        Cursor cursor = Database.getDatabase().rawQuery(q, new Object[]{conversationId, senderId, timestamp});

        Message message = null;
        // Each pass overwrites message, so if several rows match, the last in cursor order is
        // returned. The result is null when none match.
        if (cursor.moveToFirst()) {
            do {
                message = new Message(cursor);
            } while (cursor.moveToNext());
        }

        // The cursor is closed only after the loop, so it must stay open while each Message reads
        // from it.
        cursor.close();

        return message;
    }

    /**
     * Runs a parameterised query and maps every row to a Message, in cursor order. Returns an
     * empty list, never null, when nothing matches.
     */
    private static List<Message> queryMessages(String query, String... params) {
        List<Message> allMessageList = new ArrayList<>();

        Cursor cursor = Database.getDatabase().rawQuery(query, params);
        if (cursor.moveToFirst()) {
            do {
                allMessageList.add(new Message(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return allMessageList;
    }

    public static int countUnreadNotifications() {
        // With no active event there is nothing to scope by, so the count is 0 and no query runs.
        String activeEventId = EventSession.getInstance().getEventId();
        if (StringUtils.isEmpty(activeEventId)) {
            return 0;
        }

        // The event id is inlined through sqlEscapeString, which wraps it in single quotes and
        // doubles any quote inside. The WHERE test on messagingsettings.eventid drops rows that
        // have no settings match, because their joined eventid is NULL, so the LEFT JOIN acts as
        // an inner join. Flags are compared as the strings '0' and '1'.
        String rawSQL = "SELECT count(*) AS count FROM conversationmessage " +
                "LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid " +
                "WHERE " +
                "messagingsettings.eventid = " + DatabaseUtils.sqlEscapeString(activeEventId) + " AND " +
                "conversationmessage.isdeleted = '0' AND " +
                "conversationmessage.isnotification = '1' AND " +
                "conversationmessage.read = '0' " +
                "ORDER BY conversationmessage.timestamp DESC";

        List<DataRecord> messages = Database.query(rawSQL);

        if (messages.size() > 0) {
            // count(*) yields a single row, and its "count" column is parsed, so "3" gives 3. The
            // value defaults to "0" when the column is absent.
            return Integer.parseInt(messages.get(0).getString("count", "0"));
        }

        return 0;
    }

    public static boolean hasUnreadNotifications() {
        String activeEventId = EventSession.getInstance().getEventId();
        if (StringUtils.isEmpty(activeEventId)) {
            return false;
        }

        // Same query as countUnreadNotifications, but only tested for being non-zero.
        String rawSQL = "SELECT count(*) AS count FROM conversationmessage " +
                "LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid " +
                "WHERE " +
                "messagingsettings.eventid = " + DatabaseUtils.sqlEscapeString(activeEventId) + " AND " +
                "conversationmessage.isdeleted = '0' AND " +
                "conversationmessage.isnotification = '1' AND " +
                "conversationmessage.read = '0' " +
                "ORDER BY conversationmessage.timestamp DESC";

        List<DataRecord> messages = Database.query(rawSQL);

        if (messages.size() > 0) {
            String count = messages.get(0).getString("count", "0");
            // Compared as text instead of parsed, so "0" gives false and "12" gives true.
            return !count.equals("0");
        }

        return false;
    }

    public static int countUnreadMessages() {
        String activeEventId = EventSession.getInstance().getEventId();
        if (StringUtils.isEmpty(activeEventId)) {
            return 0;
        }

        // Identical to the notification count except for isnotification = '0', which selects
        // ordinary messages.
        String rawSQL = "SELECT count(*) AS count FROM conversationmessage " +
                "LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid " +
                "WHERE " +
                "messagingsettings.eventid = " + DatabaseUtils.sqlEscapeString(activeEventId) + " AND " +
                "conversationmessage.isdeleted = '0' AND " +
                "conversationmessage.isnotification = '0' AND " +
                "conversationmessage.read = '0' " +
                "ORDER BY conversationmessage.timestamp DESC";

        List<DataRecord> messages = Database.query(rawSQL);

        if (messages.size() > 0) {
            return Integer.parseInt(messages.get(0).getString("count", "0"));
        }

        return 0;
    }

    public static boolean hasUnreadMessages() {
        String activeEventId = EventSession.getInstance().getEventId();
        if (StringUtils.isEmpty(activeEventId)) {
            return false;
        }

        String rawSQL = "SELECT count(*) AS count FROM conversationmessage " +
                "LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid " +
                "WHERE " +
                "messagingsettings.eventid = " + DatabaseUtils.sqlEscapeString(activeEventId) + " AND " +
                "conversationmessage.isdeleted = '0' AND " +
                "conversationmessage.isnotification = '0' AND " +
                "conversationmessage.read = '0' " +
                "ORDER BY conversationmessage.timestamp DESC";

        List<DataRecord> messages = Database.query(rawSQL);

        if (messages.size() > 0) {
            // Same test as hasUnreadNotifications, over messages with isnotification = '0'.
            String count = messages.get(0).getString("count", "0");
            return !count.equals("0");
        }

        return false;
    }

    public static boolean markMessageRead(int conversationId, int senderId, String timestamp) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("read", "1");

        // The filter does not test read, so a row that is already read matches as well. The ids
        // are turned into strings because whereArgs is a String array.
        String whereClause = "conversationid = ? AND senderid = ? and timestamp = ?";
        String[] whereArgs = new String[]{String.valueOf(conversationId), String.valueOf(senderId), timestamp};

        int result = Database.update(
                "conversationmessage",
                contentValues,
                whereClause,
                whereArgs
        );

        // True when the update reports at least one affected row.
        return result > 0;
    }

    public static List<Message> getNotifications() {
        String activeEventId = EventSession.getInstance().getEventId();

        if (StringUtils.isEmpty(activeEventId)) {
            // Returns an empty list, not null, matching the contract of queryMessages for callers
            // such as reloadList that call isEmpty.
            return new ArrayList<>();
        }

        // Lists read and unread notifications alike, skips deleted ones and puts the newest
        // timestamp first. The event id is bound as a parameter here instead of inlined.
        String query =
                "SELECT conversationmessage.* FROM conversationmessage " +
                        "LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid " +
                        "WHERE " +
                        "messagingsettings.eventid = ? AND " +
                        "conversationmessage.isdeleted = '0' AND " +
                        "conversationmessage.isnotification = '1' " +
                        "ORDER BY conversationmessage.timestamp DESC";

        return queryMessages(query, activeEventId);
    }

    public static List<Message> getMessages() {
        String activeEventId = EventSession.getInstance().getEventId();

        if (StringUtils.isEmpty(activeEventId)) {
            return new ArrayList<>();
        }

        // Same query as getNotifications, with isnotification = '0'.
        String query =
                "SELECT conversationmessage.* FROM conversationmessage " +
                        "LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid " +
                        "WHERE " +
                        "messagingsettings.eventid = ? AND " +
                        "conversationmessage.isdeleted = '0' AND " +
                        "conversationmessage.isnotification = '0' " +
                        "ORDER BY conversationmessage.timestamp DESC";

        return queryMessages(query, activeEventId);
    }

    public static void markAllNotificationsRead() {
        String activeEventId = EventSession.getInstance().getEventId();
        if (StringUtils.isEmpty(activeEventId)) {
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("read", "1");

        // Unlike the reads above, this filters on an eventid column of conversationmessage itself
        // instead of going through messagingsettings. It only touches rows still unread, and the
        // affected count is discarded.
        Database.update(
                "conversationmessage",
                contentValues,
                "isnotification = 1 AND eventid = ? AND read = 0",
                new String[]{activeEventId}
        );
    }
}
