package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.FieldRecord;
import com.melvovio.app.utils.DataRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The app's one SQLite database. Its tables (assets/schema.sql) hold what the app syncs from the
 * backend. A "column" argument may carry SQL in front of the column that is compared with the
 * value, e.g. "deleted == '0' AND read".
 */
public class Database {
    /**
     * The open helper for "app.db"; it is replaced only when init is given a different application
     * context.
     */
    private static SQLiteOpenHelper helper;
    private static Context appContext;
    /** The schema is fixed while a helper lives, so each table's columns are read once. */
    private static final Map<String, List<String>> tableColumns = new HashMap<>();

    /**
     * Repeated calls with the same application context return at once. A new context closes the
     * old helper and clears the column cache, because the cached lists belong to the old database.
     * The method is synchronized so that concurrent first calls from db() build a single helper.
     */
    public static synchronized void init(Context context) {
        final Context app = context.getApplicationContext();
        if (helper != null && app == appContext) return;
        if (helper != null) helper.close();
        tableColumns.clear();
        appContext = app;
        helper = new SQLiteOpenHelper(app, "app.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                try (InputStream in = app.getAssets().open("schema.sql")) {
                    // The "\\A" delimiter matches only at the start of input, so next() returns
                    // the whole file as one token.
                    String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    // Statements are cut at every ';'. Pieces that are only whitespace, such as
                    // the text after the last ';', are skipped.
                    for (String statement : schema.split(";")) {
                        if (statement.trim().length() > 0) db.execSQL(statement);
                    }
                } catch (IOException e) {
                    // onCreate cannot throw checked exceptions, so a missing schema is rethrown
                    // unchecked and surfaces from getWritableDatabase in db().
                    throw new IllegalStateException("schema.sql missing", e);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Because init runs on every call, any method works even if nothing initialised the database
     * beforehand.
     */
    private static SQLiteDatabase db() {
        init(TCApplication.getInstance());
        return helper.getWritableDatabase();
    }

    /**
     * Every value is read with getString, so numbers come back in text form and SQL NULL comes
     * back as null. The cursor is closed by try-with-resources even if a read throws. An empty
     * result gives an empty list, never null.
     */
    private static List<Map<String, String>> rows(String sql, String... args) {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * For example, ("events", "deleted == '0' AND id", "title") gives "SELECT * FROM events WHERE
     * deleted == '0' AND id = ? ORDER BY title". Only the value is bound; the column text and the
     * order text are pasted into the SQL.
     */
    private static String where(String table, String column, String order) {
        return "SELECT * FROM " + table + " WHERE " + column + " = ?" + (order == null ? "" : " ORDER BY " + order);
    }

    public static List<DataRecord> getRecords(String table, String column, String value, String order) {
        List<DataRecord> records = new ArrayList<>();
        for (Map<String, String> row : rows(where(table, column, order), value)) records.add(new DataRecord(row));
        return records;
    }

    public static List<DataRecord> getRecords(String table, String column, String value) {
        return getRecords(table, column, value, null);
    }

    /** The rows where the expression (a where clause that ends in a column) equals the value, ordered. */
    public static List<DataRecord> getRecordsOrdered(String table, String expression, String value, String order) {
        // Unlike getRecords, the ORDER BY clause is always added, so order has to be a usable
        // ordering term.
        return rawQueryList("SELECT * FROM " + table + " WHERE " + expression + " = ? ORDER BY " + order, new String[]{value});
    }

    public static List<DataRecord> getListFromDb(String table, String where, String[] args) {
        List<DataRecord> records = new ArrayList<>();
        for (Map<String, String> row : rows("SELECT * FROM " + table + " WHERE " + where, args)) records.add(new DataRecord(row));
        return records;
    }

    public static List<DataRecord> selectAll(String table) {
        // The where clause "1" is true for every row, so the whole table is returned.
        return getListFromDb(table, "1", new String[0]);
    }

    /** The rows of the query, as records of the type the caller takes (FieldRecord is a DataRecord). */
    @SuppressWarnings("unchecked")
    public static <T extends DataRecord> List<T> query(String sql) {
        List<T> records = new ArrayList<>();
        // The cast to T is unchecked and erased at run time, so every element is a FieldRecord
        // whatever T the caller names.
        for (Map<String, String> row : rows(sql)) records.add((T) new FieldRecord(row));
        return records;
    }

    /** SQLiteDatabase.query's form, as records in a list the caller may add to. */
    public static List<DataRecord> query(boolean distinct, String table, String[] columns, String selection, String[] args,
                                         String groupBy, String having, String orderBy, String limit) {
        List<DataRecord> records = new ArrayList<>();
        // Records here are built straight from the cursor rather than from rows(), so DataRecord's
        // cursor constructor decides how each value is read.
        try (Cursor c = db().query(distinct, table, columns, selection, args, groupBy, having, orderBy, limit)) {
            while (c.moveToNext()) records.add(new DataRecord(c));
        }
        return records;
    }

    public static boolean tableExists(String table) {
        return !columns(table).isEmpty();
    }

    /** The table that keeps the rows a search brought of the table: its tmp_ twin (contacts: tmp_contacts). */
    public static String resolveTable(String table) {
        return "tmp_" + table;
    }

    /** The attendees whose last name holds the query, each with the full name as its name. */
    public static List<DataRecord> findContacts(String query) {
        List<DataRecord> contacts = new ArrayList<>();
        // IFNULL keeps a missing first or last name from turning the whole concatenation into
        // NULL, and TRIM drops the leftover space. For example, firstname NULL and name "Ray" give
        // "Ray". The % on both sides matches the query anywhere in the last name.
        for (Map<String, String> row : rows("SELECT id, TRIM(IFNULL(firstname, '') || ' ' || IFNULL(name, '')) AS name FROM attendees WHERE name LIKE ?",
                "%" + query + "%")) contacts.add(new DataRecord(row));
        return contacts;
    }

    /** The database, for queries whose arguments are of any type. */
    public static class Connection {
        /**
         * Each argument is bound as String.valueOf(arg), so 5 binds as "5" and null binds as
         * "null". A null array binds no arguments. The caller owns the returned cursor and has to
         * close it.
         */
        public Cursor rawQuery(String sql, Object... args) {
            String[] texts = new String[args == null ? 0 : args.length];
            for (int i = 0; i < texts.length; i++) texts[i] = String.valueOf(args[i]);
            return db().rawQuery(sql, texts);
        }
    }

    /**
     * Each call returns a new stateless Connection; all of them query the same shared database.
     */
    public static Connection getDatabase() {
        return new Connection();
    }

    public static List<FieldRecord> queryTable(String table, String column, String value, String order) {
        List<FieldRecord> records = new ArrayList<>();
        for (Map<String, String> row : rows(where(table, column, order), value)) records.add(new FieldRecord(row));
        return records;
    }

    /** The first row where column = value, or an empty record. */
    public static DataRecord getFirst(String table, String column, String value) {
        // A null value returns an empty record without running any query.
        if (value == null) return new DataRecord();
        // LIMIT 1 is added with no ORDER BY, so when several rows match, SQLite picks which one
        // comes back.
        List<Map<String, String>> rows = rows(where(table, column, null) + " LIMIT 1", value);
        return rows.isEmpty() ? new DataRecord() : new DataRecord(rows.get(0));
    }

    /** The first row that matches the where clause with its ? arguments, or an empty record. */
    public static DataRecord firstRow(String table, String where, String... args) {
        List<Map<String, String>> rows = rows("SELECT * FROM " + table + " WHERE " + where + " LIMIT 1", args);
        return rows.isEmpty() ? new DataRecord() : new DataRecord(rows.get(0));
    }

    public static DataRecord getFirstRow(String table, String column, String value) {
        return getFirst(table, column, value);
    }

    public static DataRecord getFirstObject(String table, String column, String value) {
        return getFirst(table, column, value);
    }

    public static DataRecord getFirstObject(String table, String where, String[] args) {
        return firstRow(table, where, args);
    }

    /**
     * Each transaction call fetches the same database from the helper, so beginTransaction,
     * setTransactionSuccessful and endTransaction pair up on one connection. They follow
     * SQLiteDatabase's rules: ending without marking success rolls the work back.
     */
    public static void beginTransaction() {
        db().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    public static void endTransaction() {
        db().endTransaction();
    }

    /**
     * This returns the same writable database that every other method uses.
     */
    public static SQLiteDatabase getReadableDatabase() {
        return db();
    }

    /** The first row of a settings table. */
    public static DataRecord loadSettings(String table) {
        // The where clause "1" matches every row, so this is simply the table's first row.
        return firstRow(table, "1");
    }

    public static DataRecord getFirstWhere(String table, String where, String[] args) {
        return firstRow(table, where, args);
    }

    public static DataRecord getRecord(String table, String column, String value) {
        return getFirst(table, column, value);
    }

    public static List<DataRecord> rawQuery(String sql) {
        // This delegates to query(sql), so every element is a FieldRecord.
        return query(sql);
    }

    public static List<DataRecord> rawQueryList(String sql, String[] args) {
        List<DataRecord> records = new ArrayList<>();
        for (Map<String, String> row : rows(sql, args)) records.add(new DataRecord(row));
        return records;
    }

    public static List<DataRecord> queryWhere(String table, String where, String[] args) {
        return getListFromDb(table, where, args);
    }

    public static int count(String table, String where, String[] args) {
        return countWhere(table, where, args);
    }

    /** The number the query (SELECT count(*) ...) gives. */
    public static int rawCount(String sql, String[] args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            // A query that yields no row counts as 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public static DataRecord queryFirst(String table, String column, String value) {
        return getFirst(table, column, value);
    }

    public static List<DataRecord> queryList(String table, String column, String value) {
        return getRecords(table, column, value, null);
    }

    public static List<DataRecord> getList(String table, String column, String value) {
        return getRecords(table, column, value, null);
    }

    public static List<DataRecord> query(String table, String column, String value, String order) {
        return getRecords(table, column, value, order);
    }

    /** Remembers the app's event for the next start. */
    public static void saveActiveEvent(String appId, String eventId) {
        // The value goes to preferences under "activeevent_" + appId, not into a database table.
        preferences.Preferences.putString("activeevent_" + appId, eventId);
    }

    public static DataRecord selectFirst(String table, String column, String value) {
        return getFirst(table, column, value);
    }

    public static DataRecord selectRow(String table, String column, String value) {
        return getFirst(table, column, value);
    }

    public static DataRecord findRecord(String table, String column, String value) {
        return getFirst(table, column, value);
    }

    public static FieldRecord findFirst(String table, String column, String value) {
        return new FieldRecord(getFirst(table, column, value).values);
    }

    public static int getCount(String table, String column, String value) {
        // The column is turned into "column = ?" with the value bound, e.g. ("attendees",
        // "eventid", "7") counts rows where eventid = '7'.
        return countWhere(table, column + " = ?", value);
    }

    public static int countWhere(String table, String where, String... args) {
        // COUNT(*) returns one row; the moveToFirst guard returns 0 if the cursor has none.
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public static int count(String table, String column, String value) {
        return getCount(table, column, value);
    }

    public static int countValue(String table, String column, String value) {
        return getCount(table, column, value);
    }

    /**
     * Returns the cached list object itself, so every caller shares the same list. Each entry is
     * the "name" field of a table_info row.
     */
    public static synchronized List<String> columns(String table) {
        List<String> columns = tableColumns.get(table);
        if (columns != null) return columns;
        columns = new ArrayList<>();
        for (Map<String, String> row : rows("PRAGMA table_info(" + table + ")")) columns.add(row.get("name"));
        // A missing table is cached as an empty list just like a real table, so it is not read
        // again while the helper lives.
        tableColumns.put(table, columns);
        return columns;
    }

    /** Inserts the row, replacing one with the same key; values of unknown columns are left out. */
    public static void replace(String table, ContentValues values) {
        // Unknown keys are removed from the caller's own ContentValues. For example, {id, title,
        // extra} for a table with columns id and title writes id and title, and the caller's
        // object no longer holds extra. The loop walks a copy of the key set so that removing keys
        // does not disturb the iteration.
        List<String> columns = columns(table);
        for (String key : new ArrayList<>(values.keySet())) {
            if (!columns.contains(key)) values.remove(key);
        }
        // Nothing is written when no known column is left. CONFLICT_REPLACE removes any row that
        // clashes on a unique or primary key and then inserts the new one.
        if (values.size() > 0) db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        return db().insert(table, null, values);
    }

    public static int update(String table, ContentValues values, String where) {
        // The where clause is passed with no arguments, so it must not contain ? placeholders. The
        // return value is the number of rows changed.
        return db().update(table, values, where, null);
    }

    public static int update(String table, ContentValues values, String where, String[] args) {
        return db().update(table, values, where, args);
    }

    public static int delete(String table, String where, String[] args) {
        return db().delete(table, where, args);
    }

    /** Removes the event's row and every row that names the event. */
    public static void deleteEventData(String eventId) {
        // Lists the tables from sqlite_master, skipping android_ and sqlite_ internal tables. It
        // deletes the event's rows only from tables whose cached columns include eventid.
        for (Map<String, String> table : rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%'")) {
            if (columns(table.get("name")).contains("eventid")) delete(table.get("name"), "eventid = ?", new String[]{eventId});
        }
        // The events table keys the event by id rather than eventid, so it is cleared separately
        // at the end.
        delete("events", "id = ?", new String[]{eventId});
    }
}
