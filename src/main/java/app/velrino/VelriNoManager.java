/*
 * Stores scavenger hunt scans in the local scavengerhuntscan table, sends them to the server,
 * pulls server timestamps back, and answers catalog and group queries for the hunt screens.
 * recordScan inserts a new scan with timestamplastupdate "0" and submits it at once. A row counts
 * as pending while its timestamp is null or "0", and startSync resubmits every such row in the
 * background. downloadScavengerItems fetches rows newer than the latest stored timestamp and
 * writes their timestamps, which takes matching local rows out of the pending state.
 * getItemsForGroup sets the hasGroups flag that getHasGroups reads, so it must run first.
 */
package app.velrino;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import database.Database;
import io.reactivex.Observable;
import session.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class VelriNoManager {
    /**
     * Set to true by getItemsForGroup when the requested group has child groups. Nothing in the
     * class sets it back to false, so once set it stays true for the life of this instance.
     */
    private boolean hasGroups = false;

    /**
     * Picks the largest non-zero timestamplastupdate stored for the event, using the column's own
     * sort order. downloadScavengerItems sends this value as lastsynctimestamp.
     */
    private String getLastSyncTimestamp(String eventId) {

        String lastSyncTimestamp = "0";
        String query = String.format("SELECT timestamplastupdate FROM scavengerhuntscan WHERE timestamplastupdate > '0' AND " +
                        "timestamplastupdate IS NOT NULL AND eventid = '%1$s' ORDER BY timestamplastupdate DESC LIMIT 1", eventId);

        List<DataRecord> results = Database.rawQuery(query);
        if (results.size() != 0) {
            // The value stays "0" when the event has no synced rows or the column is absent from
            // the record.
            lastSyncTimestamp = results.get(0).getOrDefault("timestamplastupdate", lastSyncTimestamp);
        }
        return lastSyncTimestamp;
    }

    /**
     * Runs syncPendingScans on the RxJava io scheduler and hands the result to the main thread.
     * The result is always false and consumeResult ignores it, so callers get no signal when the
     * pass finishes.
     */
    public void startSync() {
        Observable.fromCallable(this::callSyncPendingScans)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(VelriNoManager::consumeResult);
    }


    /**
     * fromCallable needs a return value, so this wrapper returns false after every pass.
     */
    private Boolean callSyncPendingScans() throws Exception {
        syncPendingScans();
        return false;
    }

    private static void consumeResult(Boolean value) throws Exception {
    }

    /**
     * Counts pending rows, meaning rows whose timestamp is null or "0". With an empty eventId it
     * counts across all events. Otherwise the parentheses keep the OR inside the event filter; for
     * example, "E1" binds {"E1","0"}.
     */
    public int countPendingScans(String eventId) {
        String[] whereArgs;
        String whereClause;
        if(StringUtils.isEmpty(eventId)) {
            whereArgs = new String[] {"0"};
            whereClause =" timestamplastupdate IS NULL OR timestamplastupdate = ? ";
        } else {
            whereArgs = new String[] {eventId, "0"};
            whereClause = "eventid =? AND (timestamplastupdate IS NULL OR timestamplastupdate = ?) ";
        }
            return Database.count("scavengerhuntscan", whereClause, whereArgs);
    }

    /**
     * Sends one scan to the server under an id made from the scan's own fields, so retrying the
     * same row sends the same id. The local row is not changed here, so it stays pending until a
     * later download writes its timestamp.
     */
    private void submitScan(String eventId, String userId, String emailId, String  catalogId) {
        // When offline nothing is sent. The local row stays pending and is picked up by the next
        // syncPendingScans pass.
        if (!NetworkUtils.isOnline()) {
            AppLogger.LogWriter.log("Scavenger Hunt", "Scavenger hunt add failed : Internet not available");
            return;
        }
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("id", UUID.nameUUIDFromBytes((eventId + "/" + userId + "/" + emailId + "/" + catalogId).getBytes()).toString()));
        parameters.add(new BasicNameValuePair("appid", AppLogger.appId));
        parameters.add(new BasicNameValuePair("eventid", eventId));
        // The userid and email fields are sent only when they are non-empty, although both still
        // take part in the id above.
        if(!StringUtils.isEmpty(userId))
            parameters.add(new BasicNameValuePair("userid", userId));
        if(!StringUtils.isEmpty(emailId)) {
            parameters.add(new BasicNameValuePair("email", emailId));
        }
        parameters.add(new BasicNameValuePair("catalogid", catalogId));
        try {
            String result = ApiClient.post("velrino/add", parameters);
            // An empty response is logged and ends the call. The row stays pending either way,
            // because this method never touches the database.
            if (StringUtils.isEmpty(result)) {
                AppLogger.LogWriter.log("Scavenger Hunt", "Scavenger hunt add failed : " + result);
                return;
            }
            JSONObject json = new JSONObject(result);
            // Only status "200" is logged as a success. Any other status ends the method without a
            // log entry.
            if (json.optString("status").equals("200")) {
                AppLogger.LogWriter.log("Scavenger Hunt", "Scavenger hunt add success added : " + catalogId);
            }
        } catch (Exception e) {
            AppLogger.LogWriter.log("Scavenger Hunt", "Error while scavenger hunt add : " + e.getMessage());

        }
    }

    /**
     * Reads every pending row across all events and submits each one in turn on the calling
     * thread. A missing userid or email becomes "", which matches what recordScan passes for a
     * user who is not logged in, so the id is rebuilt the same way.
     */
    private void syncPendingScans() {
        List<DataRecord> records = Database.queryWhere("scavengerhuntscan", "timestamplastupdate IS NULL OR timestamplastupdate =?", new String[]{"0"});
        for (DataRecord record : records) {
            AppLogger.LogWriter.log("Scavenger Hunt", "Syncing item : " + record.get("catalogid"));
            submitScan(record.get("eventid"), record.getOrDefault("userid",""), record.getOrDefault("email",""), record.get("catalogid"));
        }
    }

    /**
     * Returns true only when two counts are equal. The first counts the velrino catalog items in
     * the group that carry a Scancode meta value. The second counts the scavengerhuntscan rows
     * whose catalogid is one of the group's items, where every scan row adds one, with no filter
     * on event or user.
     */
    boolean isGroupFullyScanned(String currentGroupId) {
        String countAllQuery = "SELECT count(*) FROM catalog INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
                "INNER JOIN metavalues ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id" +
                " WHERE groupitems.groupid = '" + currentGroupId + "' " +
                "AND catalog.type = 'velrino' AND LOWER(groupitems.itemtable) == 'catalog' " +
                "AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode') " +
                "ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE";

        int countAllVelriNoItems =  Database.rawCount(countAllQuery, null);
        String countAllScannedQuery = "select count(*) from scavengerhuntscan INNER JOIN groupitems ON groupitems.itemid " +
                "== scavengerhuntscan.catalogid WHERE groupitems.groupid == '" + currentGroupId +"'";
        int countAllScannedVelriNoItems =  Database.rawCount(countAllScannedQuery, null);
        if (countAllVelriNoItems == countAllScannedVelriNoItems)
            return true;
        return false;
    }

    /**
     * Marks the item's explanation image as not yet shown.
     */
    public void resetExplanationImage(String catalogId) {
        setExplanationImageShown(catalogId, false);
    }

    /**
     * Finds the catalog item in the group whose Scancode meta value equals the scanned code. The
     * LEFT JOIN leaves timestamplastupdate null for items that have never been scanned. If several
     * rows match, only the first is used.
     */
    public ScavengerItem findScancodeItem(String currentGroupId, String scancode) {
        ScavengerItem item;
        List<DataRecord> catalogItems = Database.rawQueryList("SELECT metavalues.parentId, metavalues.value, scavengerhuntscan.timestamplastupdate FROM metavalues INNER JOIN catalog ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id INNER JOIN groupitems ON groupitems.itemid == catalog.id LEFT JOIN scavengerhuntscan ON scavengerhuntscan.catalogid == metavalues.parentId WHERE LOWER(groupitems.itemtable) == 'catalog' AND groupitems.groupid == ? AND metavalues.value == ? AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')", new String[]{currentGroupId, scancode});
        if(catalogItems.isEmpty()) {
            // No matching item means the code is unknown in this group; the caller can tell
            // because the item carries no catalog id.
            item = new ScavengerItem();
            item.code= scancode;
            // unknown code: the item only carries the scanned code
        } else {
            // known code: build the item from the matching catalog entry
            item = new ScavengerItem(catalogItems.get(0).values.get("parentId"),0,"",scancode, "", catalogItems.get(0).values.get("timestamplastupdate"));
        }
        return item;
    }

    /**
     * If the group has child groups, returns one type-1 entry per child group with timestamp "0".
     * Otherwise returns the group's velrino catalog items as type-0 entries, each with its
     * scancode value and scan timestamp. Both lists are sorted by order_value as a number,
     * descending, then by name ignoring case; the "+0" forces the numeric comparison.
     */
    List<ScavengerItem> getItemsForGroup(String groupId) {
        List<ScavengerItem> scavengerItems = new ArrayList<>();
        List<DataRecord> groups = Database.query("groups", "parentid", groupId, "order_value +0 DESC, name COLLATE NOCASE");

        if (groups.size() > 0) {
            // This is a side effect: getHasGroups reports it afterwards.
            hasGroups = true;
            for (DataRecord group : groups) {
                scavengerItems.add(new ScavengerItem(group.get("id"), 1, group.get("name"), "", group.getOrDefault("imageurl", ""), "0"));
            }
        } else {
            String query = String.format("SELECT catalog.*, metavalues.value, scavengerhuntscan.timestamplastupdate " +
                    "FROM catalog INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
                    "LEFT JOIN scavengerhuntscan ON scavengerhuntscan.catalogid == catalog.id " +
                    "LEFT JOIN metavalues ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')" +
                    "WHERE LOWER(groupitems.itemtable) == 'catalog' AND groupitems.groupid == '%1$s' AND catalog.type = 'velrino' ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE", groupId);

            List<DataRecord> items = Database.rawQuery(query);
            for (DataRecord item : items) {
                // Because scavengerhuntscan is LEFT JOINed per catalog id, an item with several
                // scan rows yields one entry per row. An item with no scan row gets an empty
                // timestamp.
                scavengerItems.add(new ScavengerItem(item.get("id"), 0, item.getOrDefault("name", ""), item.getOrDefault("value", ""), "", item.getOrDefault("timestamplastupdate", "")));
            }
        }
        return scavengerItems;
    }

    /**
     * Returns "SUCCESS" or "FAILED". The user must be online and logged in. A non-200 status
     * writes nothing and still returns "SUCCESS". A parse or database exception returns "FAILED".
     */
    String downloadScavengerItems(String eventId) {
        if (!NetworkUtils.isOnline() || !UserSession.isLoggedIn(TCApplication.getInstance().getApplicationContext())) {
            AppLogger.LogWriter.log("Scavenger Hunt", "Scavenger hunt get failed : Internet not available or User not login");
            return "FAILED";
        }

        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("eventid", eventId));
        parameters.add(new BasicNameValuePair("lastsynctimestamp", getLastSyncTimestamp(eventId)));
        String result = ApiClient.post("velrino/get", parameters);
        if (StringUtils.isEmpty(result)) {
            AppLogger.LogWriter.log("Scavenger Hunt", "Scavenger hunt get failed : " + result);
            return "FAILED";
        }
        try {
            JSONObject json = new JSONObject(result);
            if (json.optString("status").equals("200")) {
                JSONArray array = json.optJSONArray("data");
                // A response without a data array counts as success with nothing written.
                if (array == null || array.length() < 0) {
                    AppLogger.LogWriter.log("Scavenger Hunt", "Scavenger hunt get success : No record found");

                    return "SUCCESS";
                }
                int length = array.length();
                try {
                    // All rows are written in one transaction. An exception inside the loop skips
                    // setTransactionSuccessful, so endTransaction discards every write from this
                    // response.
                    Database.beginTransaction();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = array.optJSONObject(i);
                        if (jsonObject != null) {
                            String timeStampLastUpdate = jsonObject.optString("timestamplastupdate");
                            String catalogId = jsonObject.optString("catalogid");
                            String userId = jsonObject.optString("userid");
                            // Entries missing a timestamp, catalogid or userid are skipped
                            // silently.
                            if (!StringUtils.isEmpty(timeStampLastUpdate) && !StringUtils.isEmpty(catalogId)
                                    && !StringUtils.isEmpty(userId)) {
                                String whereClause = "catalogid =? AND userid =?";
                                String whereArgs[] = {catalogId,userId};
                                ContentValues values = new ContentValues();
                                values.put("timestamplastupdate", timeStampLastUpdate);
                                // The update runs first so a locally recorded scan (timestamp "0")
                                // receives the server timestamp and stops being pending. A new row
                                // is inserted only when no local row matches that catalogid and
                                // userid; unlike recordScan, this insert sets no appid.
                                if (Database.update("scavengerhuntscan", values, whereClause, whereArgs) <= 0) {
                                    values.put("email",jsonObject.optString("email"));
                                    values.put("catalogid", catalogId);
                                    values.put("eventid", jsonObject.optString("eventid"));
                                    values.put("userid", jsonObject.optString("userid"));
                                    Database.insert("scavengerhuntscan", values);
                                }
                            }
                        }
                    }
                    Database.setTransactionSuccessful();
                } finally {
                    Database.endTransaction();
                }
            }

        } catch (Exception e) {
            AppLogger.LogWriter.log("Scavenger Hunt", "Error while scavenger hunt get : " + e.getMessage());
            return "FAILED";
        }
        return "SUCCESS";
    }

    /**
     * Stores the flag as "ExplanationImage_" plus the catalog id in the private "VelriNo"
     * preferences file. apply() writes to disk asynchronously.
     */
    void setExplanationImageShown(String catalogid, boolean state) {
        SharedPreferences sharedPreferences = TCApplication.getInstance().getApplicationContext().getSharedPreferences("VelriNo", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("ExplanationImage_" + catalogid, state);
        editor.apply();
    }

    boolean isExplanationImageShown(String catalogId) {
        SharedPreferences sharedPreferences =
                TCApplication.getInstance().getApplicationContext().getSharedPreferences("VelriNo", Context.MODE_PRIVATE);
        // A catalog id that was never stored reads as false.
        return sharedPreferences.getBoolean("ExplanationImage_" + catalogId, false);
    }

    /**
     * Stores the scan as pending (timestamp "0") and then submits it with the same values. If the
     * post fails, the row is already saved, and syncPendingScans will send it again under the same
     * id. The email is always stored, but the userid is stored only for a logged-in user.
     */
    void recordScan(String eventId, String catalogId) {
        ContentValues values = new ContentValues();
        values.put("appid", AppLogger.appId);
        values.put("eventid", eventId);
        String userId = "";
        String email = UserSession.getEmail(TCApplication.getInstance().getApplicationContext());
        if(UserSession.isLoggedIn(TCApplication.getInstance().getApplicationContext())){
            userId = UserSession.getUserId(TCApplication.getInstance().getApplicationContext());
            values.put("userid",userId);
        }
        values.put("email",email);
        values.put("catalogid", catalogId);
        values.put("timestamplastupdate","0");
        Database.insert("scavengerhuntscan", values);
        submitScan( eventId, userId, email, catalogId);
    }

    boolean getHasGroups() {
        return hasGroups;
    }
}
