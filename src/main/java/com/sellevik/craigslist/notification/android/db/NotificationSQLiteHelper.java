/*
 * Shares one process-wide writable SQLiteDatabase among callers and defines the schema of the
 * notification and announce tables. Callers get the handle from getWritableDb or getReadableDb,
 * which open it lazily and count each hand-out. Each handle must be passed back to close so the
 * count can reach zero and the connection can close. While opening, SQLiteOpenHelper calls
 * onCreate or onUpgrade, depending on the stored version compared with SCHEMA_VERSION. Both build
 * the announce table and its indexes through onCreateAnnounce and recreateAnnounceIndex.
 */
package com.sellevik.craigslist.notification.android.db;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NotificationSQLiteHelper extends SQLiteOpenHelper {
    public static final String DEFAULT_DATABASE_NAME = "notification.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade with the stored version as oldVersion.
     */
    private static final int SCHEMA_VERSION = 21;

    public NotificationSQLiteHelper(Context context, String databaseName) {
        super(context, databaseName, null, SCHEMA_VERSION);
    }

    /**
     * Builds a fresh helper over DEFAULT_DATABASE_NAME on every call; the shared handle lives in
     * instance, not in the helper.
     */
    public static NotificationSQLiteHelper getDbh(Context context) {
        NotificationSQLiteHelper dbh = new NotificationSQLiteHelper(context,
                DEFAULT_DATABASE_NAME);
        return dbh;
    }

    /**
     * Shared handle, reused while it stays open and cleared by close once the count drops to zero.
     */
    public static volatile SQLiteDatabase instance;
    /**
     * Number of handles given out and not yet passed back to close, guarded by the class lock of
     * the synchronized methods.
     */
    static int dbCount = 0;

    /**
     * Reopens when forced, when no handle exists, or when the cached one has been closed;
     * otherwise it returns the cached handle. Every call, whether it reopens or not, adds one to
     * dbCount.
     */
    public static synchronized SQLiteDatabase getWritableDb(
            Application context, boolean isForceReload) {
        if (isForceReload || instance == null
                || instance.isOpen() == false) {
            NotificationSQLiteHelper dbh = getDbh(context
                    .getApplicationContext());
            SQLiteDatabase old = instance;
            int count = 0;
            // retry a limited number of times while the database can't be opened
            while (true) {
                try {
                    instance = dbh.getWritableDatabase();
                } catch (Exception e) {
                    Log.e("craigsnotifica", "Error opening db", e);
                    // Allows up to 101 failed attempts about 10 ms apart, roughly a second in all,
                    // after which instance keeps the value it had before.
                    if (++count > 100)
                        break;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {
                        Log.e("craigsnotifica", "Error waiting for db", e1);
                    }
                    continue;
                }
                break;
            }

            // The previous handle is only logged here, not closed.
            if (old != null && old.isOpen()) {
                Log.e("craigslist-notification", "force closing the old leaked db instance");
            }
        }
        dbCount++;
        return instance;
    }

    public static synchronized SQLiteDatabase getWritableDb(Application context) {
        return getWritableDb(context, false);
    }

    public static SQLiteDatabase getReadableDb(Application context) {
        return getWritableDb(context);
    }

    /**
     * Takes back one count. Only when no hand-outs remain is the database closed and instance
     * cleared, so an early close does not shut the handle under other users. Resetting to 0 stops
     * extra close calls from driving the count negative. Returns null so callers can write db =
     * close(db).
     */
    public static synchronized SQLiteDatabase close(SQLiteDatabase db) {
        dbCount--;
        if (dbCount <= 0) {
            if (db != null && db.isOpen()) {
                try {
                    Log.d("craigslist-notification", "Closing database");
                    db.close();
                    instance = null;
                } catch (Exception E) {
                    Log.e("craigslist-notification", "error closing db instance", E);
                }

            }
            dbCount = 0;
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table check lets onCreate run on a database that already holds a notification table;
        // the announce table is created regardless, and any failure is logged by the catch below.
        Cursor c;
        c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='notification'", null); //$NON-NLS-1$
        try {
            if (c.getCount() == 0) {
                // Create new tables
                db.setPageSize(4 * 8 * 1024);
                db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT,"//$NON-NLS-1$
                        + "name TEXT, filter_images INTEGER(1) DEFAULT '0', filter_title INTEGER(1) DEFAULT '0', notread_count INTEGER(1) DEFAULT '0',"//$NON-NLS-1$
                        + " status INTEGER(1) DEFAULT '0', category TEXT DEFAULT 'sss', category_extras TEXT, extras TEXT, last_update INTEGER, lbl TEXT DEFAULT '', notification_opts INTEGER(1) DEFAULT 2);");//$NON-NLS-1$
            }
            onCreateAnnounce(db);
        } catch (Throwable E) {
            Log.e("craigslist-notification", "error creating database", E);
        } finally {
            c.close();
        }
    }

    protected void onCreateAnnounce(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE announce (_id INTEGER PRIMARY KEY," //$NON-NLS-1$
                + " region_id TEXT, notification_id INTEGER, title TEXT, url TEXT,"//$NON-NLS-1$
                + " posted_on INTEGER DEFAULT '0', body TEXT, props INTEGER DEFAULT '0', extras TEXT);");//$NON-NLS-1$

        recreateAnnounceIndex(db);
    }

    /**
     * Each index is dropped before it is created, so this can run on a database that already has
     * them; idx_posted_on is only dropped.
     */
    protected void recreateAnnounceIndex(SQLiteDatabase db) {
        long t1 = System.currentTimeMillis();
        db.execSQL("DROP INDEX IF EXISTS idx_notification");
        db.execSQL("CREATE INDEX idx_notification ON announce (notification_id DESC, posted_on DESC);");
        db.execSQL("DROP INDEX IF EXISTS idx_region_id");
        db.execSQL("CREATE INDEX idx_region_id ON announce (region_id);");
        db.execSQL("DROP INDEX IF EXISTS idx_posted_on");
        db.execSQL("DROP INDEX IF EXISTS idx_url_unique");
        // Once this index exists, no two rows can share both url and notification_id.
        db.execSQL("CREATE UNIQUE INDEX idx_url_unique ON announce (url DESC,notification_id DESC);");
        db.execSQL("DROP INDEX IF EXISTS idx_props");
        db.execSQL("CREATE INDEX idx_props ON announce (props DESC);");
        long t2 = System.currentTimeMillis();
        Log.i("craigslist-notification", "Time to recreate indexes " + (t2-t1));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("craiglist-notification",
                "Upgrading database, which will destroy all old data"); //$NON-NLS-1$

        // Set when the stored indexes may be out of date, and checked once after all the column
        // changes.
        boolean isRecreateIndexes = false;
        // Versions below 4 lose all data and get the full current schema; versions 4 to 20 get
        // the columns added since.
        if (oldVersion < 4) {
            db.execSQL("DROP TABLE IF EXISTS notification");
            db.execSQL("DROP TABLE IF EXISTS announce");
            onCreate(db);
        } else if (oldVersion < 9) {
            Cursor c = null;
            try {
                db.execSQL("ALTER TABLE notification ADD status INTEGER DEFAULT '0';");
                Log.i("craigslist-notification", "removing duplicates");
                // Finds each (notification_id, url) pair stored more than once, so the unique
                // index built later can be created.
                c = db.rawQuery(
                        "SELECT notification_id, url, count(1) cnt FROM announce GROUP by 1,2 HAVING cnt > 1", null);
                if (c.getCount() > 0) {
                    Log.i("craigslist-notification", "number of dupes: " + c.getCount());
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        // Keeps one row per pair: a pair stored 3 times gives cnt 2, and the LIMIT
                        // deletes two of its rows.
                        int cnt = c.getInt(2) - 1;
                        Log.i("craigslist-notification", "removing " + c.getInt(2) + " from: "
                                + c.getString(1));
                        db.execSQL(
                                "DELETE FROM announce WHERE _id IN (SELECT _id FROM announce WHERE notification_id = ? "
                                        + "AND url = ? LIMIT " + cnt + ")",
                                new String[] {c.getString(0), c.getString(1)});
                    }
                }
            } catch(Exception e) {
                Log.e("craigslist-notification", "Error deleting dupes", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            isRecreateIndexes = true;
        }
        // Each column is added in its own try, so one failing ALTER, such as for a column that is
        // already present, does not stop the others.
        if (oldVersion >= 4 && oldVersion < 21) {
            try {
                db.execSQL("ALTER TABLE notification ADD lbl TEXT DEFAULT '';");
            }catch (Exception E) {
                Log.e("craigslist-notification", "eu", E);
            }
            /*notification_opts*/
            try {
                db.execSQL("ALTER TABLE notification ADD notification_opts INTEGER(1) DEFAULT 2;");
            }catch (Exception E) {
                Log.e("craigslist-notification", "eu", E);
            }
            try {
                db.execSQL("ALTER TABLE notification ADD last_update INTEGER;");//$NON-NLS-1$
            }catch (Exception E) {
                Log.e("craigslist-notification", "eu", E);
            }
        }
        // Versions 9 to 14 skip the dedupe branch but still get their indexes rebuilt here.
        if (oldVersion < 15) {
            isRecreateIndexes = true;
        }
        if (isRecreateIndexes) {
            try {
                recreateAnnounceIndex(db);
            }catch(Exception e) {
                Log.e("craigslist-notification", "error recreating indexes on upgrade", e);
            }
        }
    }

}
