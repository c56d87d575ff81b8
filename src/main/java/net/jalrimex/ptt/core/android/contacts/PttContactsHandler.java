/*
 * Stores PTT contact labels in a SQLite database with two tables: one label per peer DNI, and one
 * per (system, group) pair. Fresh installs get both tables from onCreate. Databases below version
 * 7 go through migrateToV7, which creates the tables, copies any legacy per-DNI labels, then drops
 * the old tables.
 */
package net.jalrimex.ptt.core.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Persistent storage for PTT contact labels.
 *
 * Two tables:
 *
 *  {@code dni_contacts_global(dni PK, label, updated_at)}
 *      One label per Peer DNI.
 *
 *  {@code group_contacts_system(system_id, group_id, label, updated_at; PK (system_id, group_id))}
 *      One label per (system, group).
 */
public class PttContactsHandler extends SQLiteOpenHelper {
    private static final String CREATE_DNI_GLOBAL =
            "CREATE TABLE IF NOT EXISTS " + PttContactsHandler.TABLE_DNI_GLOBAL + " ("
                    + "  dni        TEXT PRIMARY KEY,"
                    + "  label      TEXT,"
                    + "  updated_at INTEGER)";
    /**
     * Both key columns are NOT NULL, and the composite key allows one row per (system_id,
     * group_id) pair.
     */
    private static final String CREATE_GROUP_SYSTEM =
            "CREATE TABLE IF NOT EXISTS " + PttContactsHandler.TABLE_GROUP_SYSTEM + " ("
                    + "  system_id  TEXT NOT NULL,"
                    + "  group_id   TEXT NOT NULL,"
                    + "  label      TEXT,"
                    + "  updated_at INTEGER,"
                    + "  PRIMARY KEY (system_id, group_id))";
    /**
     * onUpgrade acts only when the old version is below 7, so raising this value needs a matching
     * new branch there.
     */
    public static final int DATABASE_VERSION = 7;
    public static final String DATABASE_NAME = "ptt_contacts";
    public static final String TABLE_DNI_GLOBAL = "dni_contacts_global";
    public static final String TABLE_GROUP_SYSTEM = "group_contacts_system";

    public PttContactsHandler(Context context) {
        // Keeping the application context means the helper holds no reference to a short-lived
        // caller context.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DNI_GLOBAL);
        db.execSQL(CREATE_GROUP_SYSTEM);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 7) {
            migrateToV7(db);
        }
    }

    private static void migrateToV7(final SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run safely even if the tables were already created.
        db.execSQL(CREATE_DNI_GLOBAL);
        db.execSQL(CREATE_GROUP_SYSTEM);
        // Copy legacy dni_contacts rows into the global table, if that table exists.
        // Last-write-wins: INSERT OR REPLACE on PK collision.
        Cursor c = null;
        try {
            // Checking sqlite_master first avoids an exception from selecting out of a table that
            // is absent.
            c = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name='dni_contacts'",
                    null);
            if (c != null && c.moveToFirst()) {
                db.execSQL("INSERT OR REPLACE INTO " + TABLE_DNI_GLOBAL
                        + " (dni, label, updated_at) "
                        + "SELECT dni, label, updated_at FROM dni_contacts");
            }
        } finally {
            if (c != null) c.close();
        }
        // Legacy tables are dropped whether or not a copy ran; ptt_contacts rows are discarded
        // without being copied.
        db.execSQL("DROP TABLE IF EXISTS dni_contacts");
        db.execSQL("DROP TABLE IF EXISTS ptt_contacts");
    }
}
