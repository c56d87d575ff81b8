/*
 * Keeps named profiles, each with a theme, and their per-tone volume and vibrate values in two
 * SQLite tables. Every public data method is synchronized and closes the database in a finally
 * block, so calls on one instance never overlap and each reopens the database through the helper.
 * Tone settings belong to a profile through a cascading foreign key, which works only because
 * onOpen enables foreign keys per connection. Rows flagged is_default cannot be renamed or
 * deleted, and the tone reads fall back to fixed defaults when a row is missing.
 */
package net.jalrimex.ptt.core.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores tone profiles and their per-tone volume/vibrate settings.
 *
 * Two tables:
 *   profiles             -- one row per named profile (Default is_default=1)
 *   profile_tone_settings-- one row per (profile, tone_id) with volume + vibrate
 *
 * All operations open and close the database per call.
 */
public class ProfileDatabaseHandler extends SQLiteOpenHelper {

    private static final String TAG = "ProfileDatabaseHandler";
    private static final String DB_NAME = "profiles.db";
    // v2 adds the per-profile theme column.
    private static final int DB_VERSION = 2;

    /**
     * Serves as the theme column default in onCreate and onUpgrade, is written on every insert,
     * and replaces a null or empty stored theme when a row is read.
     */
    private static final String THEME_DB_DEFAULT = "dark";

    static final String T_PROFILES = "profiles";
    static final String T_SETTINGS = "profile_tone_settings";

    static final String COL_ID = "_id";
    static final String COL_NAME = "profile_name";
    static final String COL_IS_DEFAULT = "is_default";
    static final String COL_CREATED_AT = "created_at";
    static final String COL_THEME = "theme";

    static final String COL_PROFILE_ID = "profile_id";
    static final String COL_TONE_ID = "tone_id";
    static final String COL_VOLUME = "volume";
    static final String COL_VIBRATE = "vibrate";

    /**
     * Read-only snapshot of one profiles row, built only by profileFromCursorRow; later database
     * changes do not reach it.
     */
    public static final class Profile {
        public final long id;
        public final String name;
        public final boolean isDefault;
        /** Stored theme name; "dark" when the column is empty. */
        public final String theme;

        public Profile(long id, String name, boolean isDefault, String theme) {
            this.id = id;
            this.name = name;
            this.isDefault = isDefault;
            this.theme = theme;
        }
    }

    public ProfileDatabaseHandler(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the theme column here, so onUpgrade only adds it for databases
        // created at version 1.
        db.execSQL("CREATE TABLE " + T_PROFILES + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NAME + " TEXT NOT NULL, "
                + COL_IS_DEFAULT + " INTEGER NOT NULL DEFAULT 0, "
                + COL_THEME + " TEXT NOT NULL DEFAULT '" + THEME_DB_DEFAULT + "', "
                + COL_CREATED_AT + " INTEGER NOT NULL"
                + ")");
        // UNIQUE(profile_id, tone_id) lets setToneSetting replace an existing row instead of
        // adding a second one. The cascade removes a profile's settings when deleteProfile removes
        // the profile.
        db.execSQL("CREATE TABLE " + T_SETTINGS + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_PROFILE_ID + " INTEGER NOT NULL, "
                + COL_TONE_ID + " TEXT NOT NULL, "
                + COL_VOLUME + " INTEGER NOT NULL DEFAULT 5, "
                + COL_VIBRATE + " INTEGER NOT NULL DEFAULT 0, "
                + "UNIQUE(" + COL_PROFILE_ID + ", " + COL_TONE_ID + "), "
                + "FOREIGN KEY(" + COL_PROFILE_ID + ") REFERENCES " + T_PROFILES + "(" + COL_ID + ") ON DELETE CASCADE"
                + ")");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite leaves foreign-key enforcement off per connection by default; without this the
        // cascade would not run and deleted profiles would leave their settings behind.
        db.execSQL("PRAGMA foreign_keys = ON");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: upgrading from 1 to 2 adds the column and every existing profile reads as dark;
        // SQLite accepts a NOT NULL added column only because it has a non-null default.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + T_PROFILES + " ADD COLUMN " + COL_THEME
                    + " TEXT NOT NULL DEFAULT '" + THEME_DB_DEFAULT + "'");
        }
    }

    // ── Profile CRUD ─────────────────────────────────────────────────────────

    public synchronized long insertProfile(String name, boolean isDefault) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(COL_NAME, name);
            cv.put(COL_IS_DEFAULT, isDefault ? 1 : 0);
            cv.put(COL_THEME, THEME_DB_DEFAULT);
            cv.put(COL_CREATED_AT, System.currentTimeMillis());
            // Returns the new _id, or -1 when the insert fails, which ProfileManager checks with
            // id < 0.
            return db.insert(T_PROFILES, null, cv);
        } finally {
            db.close();
        }
    }

    public synchronized List<Profile> getAllProfiles() {
        List<Profile> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            // Default profile first, then the rest in creation order, since _id autoincrements.
            c = db.rawQuery(
                    "SELECT " + COL_ID + ", " + COL_NAME + ", " + COL_IS_DEFAULT + ", " + COL_THEME
                            + " FROM " + T_PROFILES
                            + " ORDER BY " + COL_IS_DEFAULT + " DESC, " + COL_ID + " ASC",
                    null);
            while (c.moveToNext()) {
                list.add(profileFromCursorRow(c));
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return list;
    }

    public synchronized Profile getProfileById(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT " + COL_ID + ", " + COL_NAME + ", " + COL_IS_DEFAULT + ", " + COL_THEME
                            + " FROM " + T_PROFILES + " WHERE " + COL_ID + " = ?",
                    new String[]{String.valueOf(id)});
            // Returns null when no profile has this id; the finally block closes cursor and
            // database before either return completes.
            if (c.moveToFirst()) {
                return profileFromCursorRow(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return null;
    }

    public synchronized long getDefaultProfileId() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT " + COL_ID + " FROM " + T_PROFILES + " WHERE " + COL_IS_DEFAULT + " = 1 LIMIT 1",
                    null);
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return -1;
    }

    public synchronized int renameProfile(long id, String newName) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(COL_NAME, newName);
            // The is_default = 0 condition means the Default profile is never renamed: the update
            // matches nothing and returns 0.
            return db.update(T_PROFILES, cv,
                    COL_ID + " = ? AND " + COL_IS_DEFAULT + " = 0",
                    new String[]{String.valueOf(id)});
        } finally {
            db.close();
        }
    }

    public synchronized int deleteProfile(long id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Same guard as renameProfile; for any other profile the cascade also deletes its tone
            // settings.
            return db.delete(T_PROFILES,
                    COL_ID + " = ? AND " + COL_IS_DEFAULT + " = 0",
                    new String[]{String.valueOf(id)});
        } finally {
            db.close();
        }
    }

    // ── Per-tone settings CRUD ────────────────────────────────────────────────

    public synchronized int getVolume(long profileId, String toneId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT " + COL_VOLUME + " FROM " + T_SETTINGS
                            + " WHERE " + COL_PROFILE_ID + " = ? AND " + COL_TONE_ID + " = ?",
                    new String[]{String.valueOf(profileId), toneId});
            // A missing (profile, tone) row is not an error: this falls back to
            // ProfileToneIds.DEFAULT_VOLUME, as getVibrate does with DEFAULT_VIBRATE.
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return ProfileToneIds.DEFAULT_VOLUME;
    }

    public synchronized int getVibrate(long profileId, String toneId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT " + COL_VIBRATE + " FROM " + T_SETTINGS
                            + " WHERE " + COL_PROFILE_ID + " = ? AND " + COL_TONE_ID + " = ?",
                    new String[]{String.valueOf(profileId), toneId});
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return ProfileToneIds.DEFAULT_VIBRATE;
    }

    public synchronized void setToneSetting(long profileId, String toneId, int volume, int vibrate) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(COL_PROFILE_ID, profileId);
            cv.put(COL_TONE_ID, toneId);
            cv.put(COL_VOLUME, volume);
            cv.put(COL_VIBRATE, vibrate);
            // CONFLICT_REPLACE deletes the row with the same profile and tone and inserts a fresh
            // one, so it works as an upsert. The replaced row gets a new _id, and the insert
            // result is not returned.
            db.insertWithOnConflict(T_SETTINGS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    public synchronized Map<String, int[]> getAllSettingsForProfile(long profileId) {
        Map<String, int[]> map = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT " + COL_TONE_ID + ", " + COL_VOLUME + ", " + COL_VIBRATE
                            + " FROM " + T_SETTINGS + " WHERE " + COL_PROFILE_ID + " = ?",
                    new String[]{String.valueOf(profileId)});
            while (c.moveToNext()) {
                // Each value is {volume, vibrate} in that order, which copySettingsFromProfile and
                // ProfileManager's cache index as 0 and 1.
                map.put(c.getString(0), new int[]{c.getInt(1), c.getInt(2)});
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return map;
    }

    public synchronized void copySettingsFromProfile(long sourceId, long targetId) {
        // Reads all source rows first, then writes each through setToneSetting, which reopens the
        // database per tone under the same reentrant lock. Example: source has tones a and b,
        // target has a and c; afterwards target has a and b from the source and keeps c.
        Map<String, int[]> src = getAllSettingsForProfile(sourceId);
        for (Map.Entry<String, int[]> e : src.entrySet()) {
            setToneSetting(targetId, e.getKey(), e.getValue()[0], e.getValue()[1]);
        }
    }

    public synchronized void copyThemeFromProfile(long sourceId, long targetId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // The first bound id feeds the subquery, the second picks the row to update. If
            // sourceId has no row, the subquery yields NULL, which the NOT NULL column rejects, so
            // execSQL throws; a missing targetId updates nothing.
            db.execSQL("UPDATE " + T_PROFILES + " SET " + COL_THEME
                            + " = (SELECT " + COL_THEME + " FROM " + T_PROFILES + " WHERE " + COL_ID + " = ?)"
                            + " WHERE " + COL_ID + " = ?",
                    new String[]{String.valueOf(sourceId), String.valueOf(targetId)});
        } finally {
            db.close();
        }
    }

    public synchronized int setProfileTheme(long profileId, String theme) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(COL_THEME, theme);
            // The theme is stored as given; the return is the updated-row count, 0 when the id
            // does not exist.
            return db.update(T_PROFILES, cv, COL_ID + " = ?", new String[]{String.valueOf(profileId)});
        } finally {
            db.close();
        }
    }

    private static Profile profileFromCursorRow(Cursor c) {
        // Positions 0 to 3 match the SELECT lists of getAllProfiles and getProfileById.
        String theme = c.getString(3);
        if (theme == null || theme.length() == 0) {
            theme = THEME_DB_DEFAULT;
        }
        return new Profile(c.getLong(0), c.getString(1), c.getInt(2) != 0, theme);
    }
}
