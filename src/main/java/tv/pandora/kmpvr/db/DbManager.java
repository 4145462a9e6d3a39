/*
 * Stores per-path playback data in one SQLite database: seek position and length, rotation,
 * history entries and favorites, each in its own table keyed by path. The private save methods
 * share one pattern: query for the path, update every row with that path if one exists, otherwise
 * insert a new row. The public store methods wrap a save in a transaction. The get methods map
 * rows to MediaItem lists and return an empty list when there are no rows or on SQLiteException.
 * DbHelper creates the tables on first open and runs upgradeTables on a version change. All public
 * methods synchronize on the one DbManager instance.
 */
package tv.pandora.kmpvr.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.util.DebugLog;

public class DbManager {
    private final static String DB_TABLE_SEEK = "DB_TABLE_SEEK";
    private final static String DB_TABLE_HISTORY = "DB_TABLE_HISTORY";
    private final static String DB_TABLE_FAVORITE = "DB_TABLE_FAVORITE";
    private final static String DB_TABLE_ROTATION = "DB_TABLE_ROTATION";

    /**
     * bno is never set by this class, so SQLite assigns it; path is not declared unique, so one
     * row per path depends on the save methods looking the path up first.
     */
    private static final String CREATE_SEEK_TABLE = "CREATE TABLE IF NOT EXISTS " +
            DB_TABLE_SEEK +
            " (bno INTEGER PRIMARY KEY, path TEXT, seek INTEGER, seek_max INTEGER, dateon INTEGER);";
    private static final String CREATE_ROTATION_TABLE = "CREATE TABLE IF NOT EXISTS " +
            DB_TABLE_ROTATION +
            " (bno INTEGER PRIMARY KEY, path TEXT, rotation INTEGER, dateon INTEGER);";
    private static final String CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS " +
            DB_TABLE_HISTORY +
            " (bno INTEGER PRIMARY KEY, path TEXT, title TEXT, image TEXT, dateon INTEGER);";
    private static final String CREATE_FAVORITE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            DB_TABLE_FAVORITE +
            " (bno INTEGER PRIMARY KEY, path TEXT, title TEXT, image TEXT, dateon INTEGER);";

    private DbHelper helper = null;
    /**
     * Created by the first getInstance call; the context from that call is kept, and the contexts
     * of later calls are ignored.
     */
    private static DbManager instance;
    Context context;

    public DbManager(Context context) {
        this.context = context;
        helper = new DbHelper(context);
    }

    public static DbManager getInstance(Context context) {
        if (instance != null)
            return instance;
        instance = new DbManager(context);
        return instance;
    }

    /**
     * Runs from DbHelper.onCreate; all four tables are created in one transaction. The DbSession
     * calls return null and do nothing.
     */
    private synchronized void createTables(SQLiteDatabase db) {
        DbSession dbSession = DbSession.openSession();
        db.beginTransaction();

        db.execSQL(CREATE_SEEK_TABLE);
        db.execSQL(CREATE_ROTATION_TABLE);
        db.execSQL(CREATE_HISTORY_TABLE);
        db.execSQL(CREATE_FAVORITE_TABLE);

        db.setTransactionSuccessful();
        db.endTransaction();
        DbSession.closeSession(dbSession);
    }

    /**
     * Creates only the rotation, history and favorite tables; IF NOT EXISTS keeps existing tables
     * and rows, and the seek table is left as it is.
     */
    private synchronized void upgradeTables(SQLiteDatabase db, Context context,
                                            String oldVersion) {
        DbSession dbSession = DbSession.openVersionSession(oldVersion);
        db.beginTransaction();

        db.execSQL(CREATE_ROTATION_TABLE);
        db.execSQL(CREATE_HISTORY_TABLE);
        db.execSQL(CREATE_FAVORITE_TABLE);

        db.setTransactionSuccessful();
        db.endTransaction();
        DbSession.closeSession(dbSession);
    }

    /**
     * Update or insert keyed by path. Returns true after an update even if no row changed, the row
     * id check after an insert, and false on SQLiteException.
     */
    private synchronized boolean saveRotation(String path, long rotation) {
        ContentValues content = new ContentValues();
        content.put("path", path);
        content.put("rotation", rotation);
        content.put("dateon", System.currentTimeMillis());
        Cursor c = null;
        boolean ret = false;
        try {
            c = getReadableDb().query(DB_TABLE_ROTATION, new String[]{"path"}, "path=? ", new String[]{path}, null, null, null);
            if (c.moveToNext()) {
                String whereClause = "path=? ";
                // Updates every row with this path, so dateon moves to now and the row's place in
                // dateon ordering changes with it.
                getWritableDb().update(DB_TABLE_ROTATION, content, whereClause, new String[]{path});
                ret = true;
            } else {
                DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(getWritableDb(),
                        DB_TABLE_ROTATION);
                // replace returns the new row id, or -1 when the write fails.
                ret = ih.replace(content) != -1;
                ih.close();
            }
        } catch (SQLiteException e) {
        }
        if (c != null) {
            c.close();
        }

        return ret;
    }

    /**
     * Same lookup, then update or insert, as saveRotation, on the seek table; seek_max is the
     * length and seek the position, as getSeeks reads them back.
     */
    private synchronized boolean saveSeek(String path, long seek_max, long seek) {
        ContentValues content = new ContentValues();
        content.put("path", path);
        content.put("seek_max", seek_max);
        content.put("seek", seek);
        content.put("dateon", System.currentTimeMillis());
        Cursor c = null;
        boolean ret = false;
        try {
            c = getReadableDb().query(DB_TABLE_SEEK, new String[]{"path"}, "path=? ", new String[]{path}, null, null, null);
            if (c.moveToNext()) {
                String whereClause = "path=? ";
                getWritableDb().update(DB_TABLE_SEEK, content, whereClause, new String[]{path});
                ret = true;
            } else {
                DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(getWritableDb(),
                        DB_TABLE_SEEK);
                ret = ih.replace(content) != -1;
                ih.close();
            }
        } catch (SQLiteException e) {
        }
        if (c != null) {
            c.close();
        }

        return ret;
    }

    /**
     * Same update or insert as saveRotation, on the history table; saving a path again only
     * refreshes its title, image and dateon.
     */
    private synchronized boolean saveHistory(String path, String title, String image) {
        ContentValues content = new ContentValues();
        content.put("path", path);
        content.put("title", title);
        content.put("image", image);
        content.put("dateon", System.currentTimeMillis());
        Cursor c = null;
        boolean ret = false;
        try {
            c = getReadableDb().query(DB_TABLE_HISTORY, new String[]{"path"}, "path=? ", new String[]{path}, null, null, null);
            if (c.moveToNext()) {
                String whereClause = "path=? ";
                getWritableDb().update(DB_TABLE_HISTORY, content, whereClause, new String[]{path});
                ret = true;
            } else {
                DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(getWritableDb(),
                        DB_TABLE_HISTORY);
                ret = ih.replace(content) != -1;
                ih.close();
            }
        } catch (SQLiteException e) {
        }
        if (c != null) {
            c.close();
        }

        return ret;
    }

    /**
     * Same update or insert as saveRotation, on the favorite table.
     */
    private synchronized boolean saveFavorite(String path, String title, String image) {
        ContentValues content = new ContentValues();
        content.put("path", path);
        content.put("title", title);
        content.put("image", image);
        content.put("dateon", System.currentTimeMillis());
        Cursor c = null;
        boolean ret = false;
        try {
            c = getReadableDb().query(DB_TABLE_FAVORITE, new String[]{"path"}, "path=? ", new String[]{path}, null, null, null);
            if (c.moveToNext()) {
                String whereClause = "path=? ";
                getWritableDb().update(DB_TABLE_FAVORITE, content, whereClause, new String[]{path});
                ret = true;
            } else {
                DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(getWritableDb(),
                        DB_TABLE_FAVORITE);
                ret = ih.replace(content) != -1;
                ih.close();
            }
        } catch (SQLiteException e) {
        }
        if (c != null) {
            c.close();
        }

        return ret;
    }

    /**
     * SQLiteOpenHelper caches its open database, so repeated calls return the same connection
     * rather than reopening it.
     */
    public synchronized SQLiteDatabase getReadableDb() {
        return helper.getReadableDatabase();
    }

    /**
     * Maps seek_max to duration and seek to position for every row with this path; a path that was
     * never stored gives an empty list.
     */
    public synchronized ArrayList<MediaItem> getSeeks(String path) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        Cursor c = null;
        try {
            c = getReadableDb().query(DB_TABLE_SEEK, null, "path=?", new String[]{path}, null, null, null);
            if (c.moveToFirst()) {
                do {
                    MediaItem item = new MediaItem();
                    item.setDuration(c.getLong(c.getColumnIndex("seek_max")));
                    item.setPosition(c.getLong(c.getColumnIndex("seek")));
                    item.setPath(c.getString(c.getColumnIndex("path")));
                    item.setDate(c.getLong(c.getColumnIndex("dateon")));
                    list.add(item);
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
        }
        if (c != null) {
            c.close();
        }

        return list;
    }

    /**
     * The transaction is marked successful even when saveRotation returns false, because the save
     * catches SQLiteException itself. The nested synchronized call re-enters the same monitor.
     */
    public synchronized boolean storeRotation(String path, long rotation) {
        getWritableDb().beginTransaction();
        boolean ret = saveRotation(path, rotation);
        getWritableDb().setTransactionSuccessful();
        getWritableDb().endTransaction();

        return ret;
    }

    /**
     * Same transaction wrapper as storeRotation, around saveSeek.
     */
    public synchronized boolean storeSeek(String path, long seek_max, long seek) {
        getWritableDb().beginTransaction();
        boolean ret = saveSeek(path, seek_max, seek);
        getWritableDb().setTransactionSuccessful();
        getWritableDb().endTransaction();

        return ret;
    }

    /**
     * Same transaction wrapper as storeRotation, around saveHistory.
     */
    public synchronized boolean storeHistory(String path, String title, String image) {
        getWritableDb().beginTransaction();
        boolean ret = saveHistory(path, title, image);
        getWritableDb().setTransactionSuccessful();
        getWritableDb().endTransaction();

        return ret;
    }

    public synchronized SQLiteDatabase getWritableDb() {
        return helper.getWritableDatabase();
    }

    /**
     * Deletes every row with this path and returns true even if none matched. String.valueOf turns
     * a null path into the text "null", so a null path matches only that literal text.
     */
    public synchronized boolean deleteSeek(String path) {
        boolean ret = false;
        try {
            String whereClause = " path = ? ";
            getWritableDb().delete(DB_TABLE_SEEK, whereClause, new String[]{String.valueOf(path)});
            ret = true;
        } catch (SQLiteException e) {
        }

        return ret;
    }

    /**
     * Same transaction wrapper as storeRotation, around saveFavorite.
     */
    public synchronized boolean storeFavorite(String path, String title, String image) {
        getWritableDb().beginTransaction();
        boolean ret = saveFavorite(path, title, image);
        getWritableDb().setTransactionSuccessful();
        getWritableDb().endTransaction();

        return ret;
    }

    /**
     * All history rows, newest first by dateon, with no limit on the count.
     */
    public synchronized ArrayList<MediaItem> getHistory() {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        Cursor c = null;
        try {
            c = getReadableDb().query(DB_TABLE_HISTORY, null, null, null, null, null, "dateon desc");
            if (c.moveToFirst()) {
                do {
                    MediaItem item = new MediaItem();
                    item.setPath(c.getString(c.getColumnIndex("path")));
                    item.setThumbnail(c.getString(c.getColumnIndex("image")));
                    item.setTitle(c.getString(c.getColumnIndex("title")));
                    item.setDate(c.getLong(c.getColumnIndex("dateon")));
                    list.add(item);
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
        }
        if (c != null) {
            c.close();
        }

        return list;
    }

    /**
     * Only the rotation field of each item is filled; path and date are left unset.
     */
    public synchronized ArrayList<MediaItem> getRotations(String path) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        Cursor c = null;
        try {
            c = getReadableDb().query(DB_TABLE_ROTATION, null, "path=?", new String[]{path}, null, null, null);
            if (c.moveToFirst()) {
                do {
                    MediaItem item = new MediaItem();
                    item.setRotation(c.getLong(c.getColumnIndex("rotation")));
                    list.add(item);
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
        }
        if (c != null) {
            c.close();
        }

        return list;
    }

    public synchronized ArrayList<MediaItem> getFavorites() {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        Cursor c = null;
        try {
            c = getReadableDb().query(DB_TABLE_FAVORITE, null, null, null, null, null, "dateon desc");
            if (c.moveToFirst()) {
                do {
                    MediaItem item = new MediaItem();
                    item.setPath(c.getString(c.getColumnIndex("path")));
                    item.setThumbnail(c.getString(c.getColumnIndex("image")));
                    item.setTitle(c.getString(c.getColumnIndex("title")));
                    item.setDate(c.getLong(c.getColumnIndex("dateon")));
                    list.add(item);
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
        }
        if (c != null) {
            c.close();
        }

        return list;
    }

    /**
     * Same delete semantics as deleteSeek, on the history table.
     */
    public synchronized boolean deleteHistory(String path) {
        boolean ret = false;
        try {
            String whereClause = " path = ? ";
            getWritableDb().delete(DB_TABLE_HISTORY, whereClause, new String[]{String.valueOf(path)});
            ret = true;
        } catch (SQLiteException e) {
        }

        return ret;
    }

    /**
     * Rows of the favorite table for one path; the list is empty when the path is not a favorite.
     */
    public synchronized ArrayList<MediaItem> getFavoritesByPath(String path) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        Cursor c = null;
        try {
            c = getReadableDb().query(DB_TABLE_FAVORITE, null, "path=?", new String[]{path}, null, null, null);
            if (c.moveToFirst()) {
                do {
                    MediaItem item = new MediaItem();
                    item.setPath(c.getString(c.getColumnIndex("path")));
                    item.setThumbnail(c.getString(c.getColumnIndex("image")));
                    item.setTitle(c.getString(c.getColumnIndex("title")));
                    item.setDate(c.getLong(c.getColumnIndex("dateon")));
                    list.add(item);
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
        }
        if (c != null) {
            c.close();
        }

        return list;
    }

    /**
     * Same delete semantics as deleteSeek, on the favorite table.
     */
    public synchronized boolean deleteFavorite(String path) {
        boolean ret = false;
        try {
            String whereClause = " path = ? ";
            getWritableDb().delete(DB_TABLE_FAVORITE, whereClause, new String[]{String.valueOf(path)});
            ret = true;
        } catch (SQLiteException e) {
        }

        return ret;
    }

    /**
     * An inner class so that onCreate and onUpgrade can call the outer createTables and
     * upgradeTables and pass the outer context.
     */
    private class DbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "km.db";
        /**
         * Under the encoding in onUpgrade, 10002 reads as major 1, minor (10002 / 100) % 100 = 0,
         * sub 2.
         */
        private static final int DATABASE_VERSION = 10002;

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DebugLog.logError("DBManager", "DBManager onCreate()");
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.logError("DBManager", "DBManager onUpgrade()");
            // version number is encoded as major * 10000 + minor * 100 + sub
            int major = oldVersion / 10000;
            int minor = (oldVersion / 100) % 100;
            int subver = (oldVersion) % 100;
            // For example, an oldVersion of 10001 gives major 1, minor 0, sub 1 and the string
            // "1.0.1"; newVersion is not used.
            String oldver = String.format("%d.%d.%d", major, minor, subver);
            upgradeTables(db, context, oldver);
        }
    }

    /**
     * Every method returns null or does nothing, so the open and close pairs in createTables and
     * upgradeTables have no effect.
     */
    private static class DbSession {
        public static DbSession openSession() {
            return null;
        }
        public static DbSession openVersionSession(String oldVersion) {
            return null;
        }

        public static void closeSession(DbSession session) {
        }

    }

}
