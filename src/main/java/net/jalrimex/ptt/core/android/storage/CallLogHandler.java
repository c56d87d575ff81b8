/*
 * Stores call-log records in a local SQLite table, with each row tagged by a system id so that
 * several systems share one table but only see their own rows. Before each read, update or delete,
 * the code resolves the current system id. An id set with setActiveSystemId takes priority;
 * otherwise the id comes from the PttActiveSystemProvider, and if neither is available the empty
 * string is used. onCreate builds the version-3 schema directly, while onUpgrade adds the newer
 * columns to older databases step by step. All lookups and deletes use the pair of row id and
 * system id.
 */
package net.jalrimex.ptt.core.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.PttActiveSystemProvider;
import net.jalrimex.ptt.core.messaging.CallLog;
import net.jalrimex.ptt.core.messaging.CallLogPeerDigits;

public class CallLogHandler extends SQLiteOpenHelper {

    /**
     * Version 3 matches the two upgrade steps in onUpgrade. A database at version 1 goes through
     * both steps; a database at version 2 goes only through the peer-column step.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "pttclient";
    private static final String TABLE_CALLLOG = "call_log";

    private static final String KEY_ID = "id";
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_SOURCETG = "source_tg";
    private static final String KEY_TARGETTG = "target_tg";
    private static final String KEY_EPOCHTIME = "epoch_time";
    private static final String KEY_CALLTYPE = "call_type";
    private static final String KEY_SYSTEM_ID = "system_id";
    private static final String KEY_SOURCE_PEER = "source_peer";
    private static final String KEY_TARGET_PEER = "target_peer";

    private final Context context;
    /**
     * May be null when the application context does not implement the interface; resolvedSystemId
     * then falls back to the empty string.
     */
    private final PttActiveSystemProvider systemProvider;
    /** Override via {@link #setActiveSystemId} before query/write when non-empty; else uses {@link #systemProvider}. */
    private String activeSystemId = "";

    public CallLogHandler(Context context, PttActiveSystemProvider systemProvider) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
        this.systemProvider = systemProvider;
    }

    /** Resolves {@link PttActiveSystemProvider} from the application context when it implements it. */
    public CallLogHandler(Context context) {
        this(context, defaultSystemProvider(context));
    }

    /**
     * Gives null instead of throwing when the application is not a provider, so the handler still
     * works with only the empty system id or an explicit override.
     */
    private static PttActiveSystemProvider defaultSystemProvider(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof PttActiveSystemProvider) {
            return (PttActiveSystemProvider) app;
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The system and peer columns are NOT NULL DEFAULT '', so a row inserted without them
        // still matches queries run under the empty system id.
        String CREATE_CALLLOG_TABLE = "CREATE TABLE " + TABLE_CALLLOG + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DIRECTION + " INTEGER,"
                + KEY_SOURCETG + " INTEGER," + KEY_TARGETTG + " INTEGER,"
                + KEY_EPOCHTIME + " LONG," + KEY_CALLTYPE + " TEXT,"
                + KEY_SYSTEM_ID + " TEXT NOT NULL DEFAULT ''," + KEY_SOURCE_PEER + " TEXT NOT NULL DEFAULT ''," + KEY_TARGET_PEER + " TEXT NOT NULL DEFAULT ''" + ")";
        database.execSQL(CREATE_CALLLOG_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // When upgrading from version 1, existing rows receive '' as their system id, so they stay
        // visible whenever the resolved id is empty.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + TABLE_CALLLOG + " ADD COLUMN " + KEY_SYSTEM_ID
                    + " TEXT NOT NULL DEFAULT ''");
            db.execSQL("UPDATE " + TABLE_CALLLOG + " SET " + KEY_SYSTEM_ID + " = '' WHERE "
                    + KEY_SYSTEM_ID + " IS NULL");
        }
        // This step runs after the version-2 step in the same upgrade, so a version-1 database
        // ends up with all three added columns.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + TABLE_CALLLOG + " ADD COLUMN " + KEY_SOURCE_PEER
                    + " TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE " + TABLE_CALLLOG + " ADD COLUMN " + KEY_TARGET_PEER
                    + " TEXT NOT NULL DEFAULT ''");
        }
    }

    /**
     * Sets the system id for subsequent {@link #addCallLog}, {@link #getCallLog},
     * {@link #getAllCallLogs}, {@link #updateCallLog}, and {@link #deleteCallLog}.
     */
    public void setActiveSystemId(String systemId) {
        // Null is stored as "", and "" means no override, so resolvedSystemId then defers to the
        // provider.
        this.activeSystemId = (systemId == null) ? "" : systemId;
    }

    /** Explicit id from {@link #setActiveSystemId} wins; else {@link #systemProvider}. */
    private String resolvedSystemId() {
        // Example: if the override is "" and the provider returns "A", the result is "A". If the
        // provider returns null, or there is no provider, the result is "".
        if (activeSystemId != null && !activeSystemId.isEmpty()) {
            return activeSystemId;
        }
        if (systemProvider != null) {
            String id = systemProvider.getActiveSystemId();
            return (id != null) ? id : "";
        }
        return "";
    }

    public void addCallLog(CallLog callLog) {
        try {
            // Deleting the row with the same id and system id first makes the insert act as a
            // replace within the current system.
            deleteCallLog(callLog);
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ID, callLog.getID());
            values.put(KEY_DIRECTION, callLog.getDirection());
            values.put(KEY_SOURCETG, callLog.getSourceTG());
            values.put(KEY_TARGETTG, callLog.getTargetTG());
            values.put(KEY_EPOCHTIME, callLog.getEpochTime());
            values.put(KEY_CALLTYPE, callLog.getCallType());
            values.put(KEY_SYSTEM_ID, resolvedSystemId());
            values.put(KEY_SOURCE_PEER, callLog.getSourcePeer());
            values.put(KEY_TARGET_PEER, callLog.getTargetPeer());
            db.insert(TABLE_CALLLOG, null, values);
            db.close();
        } catch (IllegalStateException ex) {
            // ignored
        }
    }

    /**
     * Package-private. Returns null when no row with this id exists under the current system id,
     * even if that id is used under another system.
     */
    CallLog getCallLog(int id) {
        SQLiteDatabase dbHandle = this.getReadableDatabase();
        Cursor callLogCursor = null;
        try {
            callLogCursor = dbHandle.query(
                    TABLE_CALLLOG,
                    new String[]{KEY_ID, KEY_DIRECTION, KEY_SOURCETG, KEY_TARGETTG, KEY_EPOCHTIME, KEY_CALLTYPE, KEY_SOURCE_PEER, KEY_TARGET_PEER},
                    KEY_ID + "=? AND " + KEY_SYSTEM_ID + "=?",
                    new String[]{String.valueOf(id), resolvedSystemId()},
                    null, null, null, null);
            if (callLogCursor != null && callLogCursor.moveToFirst())
                return callLogFromCursor(callLogCursor);
            return null;
        } finally {
            if (callLogCursor != null) {
                callLogCursor.close();
            }
        }
    }

    /**
     * Rows are returned newest first by epoch_time. When no rows match, an empty list is returned,
     * never null.
     */
    public List<CallLog> getAllCallLogs() {
        List<CallLog> allCallLogs = new ArrayList<>();
        SQLiteDatabase dbHandle = this.getWritableDatabase();
        Cursor callLogCursor = null;
        try {
            String selectQuery = "SELECT * FROM " + TABLE_CALLLOG + " WHERE " + KEY_SYSTEM_ID + " = ? ORDER BY "
                    + KEY_EPOCHTIME + " DESC";
            callLogCursor = dbHandle.rawQuery(selectQuery, new String[]{resolvedSystemId()});
            if (callLogCursor.moveToFirst()) {
                do {
                    allCallLogs.add(callLogFromCursor(callLogCursor));
                } while (callLogCursor.moveToNext());
            }
            return allCallLogs;
        } finally {
            if (callLogCursor != null) {
                callLogCursor.close();
            }
        }
    }

    /**
     * The core columns are looked up by name and throw if they are missing. The peer columns may
     * be absent or NULL, and in that case the CallLog keeps whatever values it was built with. The
     * system_id column is not read back.
     */
    private static CallLog callLogFromCursor(Cursor callLogCursor) {
        CallLog callLog = new CallLog();
        callLog.setID(callLogCursor.getInt(callLogCursor.getColumnIndexOrThrow(KEY_ID)));
        callLog.setDirection(callLogCursor.getInt(callLogCursor.getColumnIndexOrThrow(KEY_DIRECTION)));
        callLog.setSourceTG(callLogCursor.getInt(callLogCursor.getColumnIndexOrThrow(KEY_SOURCETG)));
        callLog.setTargetTG(callLogCursor.getInt(callLogCursor.getColumnIndexOrThrow(KEY_TARGETTG)));
        callLog.setEpochTime(callLogCursor.getLong(callLogCursor.getColumnIndexOrThrow(KEY_EPOCHTIME)));
        callLog.setCallType(callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(KEY_CALLTYPE)));
        int idx = callLogCursor.getColumnIndex(KEY_SOURCE_PEER);
        if (idx >= 0 && !callLogCursor.isNull(idx)) callLog.setSourcePeer(callLogCursor.getString(idx));
        idx = callLogCursor.getColumnIndex(KEY_TARGET_PEER);
        if (idx >= 0 && !callLogCursor.isNull(idx)) callLog.setTargetPeer(callLogCursor.getString(idx));
        return callLog;
    }

    /**
     * Id and system id are match keys only and are never changed. The method returns the number of
     * rows changed, which is 0 when the id has no row under the current system.
     */
    public int updateCallLog(CallLog callLog) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DIRECTION, callLog.getDirection());
        values.put(KEY_SOURCETG, callLog.getSourceTG());
        values.put(KEY_TARGETTG, callLog.getTargetTG());
        values.put(KEY_EPOCHTIME, callLog.getEpochTime());
        values.put(KEY_CALLTYPE, callLog.getCallType());
        values.put(KEY_SOURCE_PEER, callLog.getSourcePeer());
        values.put(KEY_TARGET_PEER, callLog.getTargetPeer());
        return db.update(TABLE_CALLLOG, values, KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?",
                new String[]{String.valueOf(callLog.getID()), resolvedSystemId()});
    }

    public void deleteCallLog(CallLog callLog) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Limited to the current system id, so a row with the same id under another system is
            // left in place.
            db.delete(TABLE_CALLLOG, KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?",
                    new String[]{String.valueOf(callLog.getID()), resolvedSystemId()});
            db.close();
        } catch (IllegalStateException ex) {
            // ignored
        }
    }

    /**
     * Removes call-log rows whose effective peer digits match {@code peerDigits} (same rules as
     * {@link CallLogPeerDigits#effectivePeerDigitsForHistory}).
     */
    public void deleteCallLogsMatchingPeer(String selfTgid, String peerDigits) {
        // Empty or null digits do nothing. Otherwise the method loads every row of the current
        // system, compares each row's effective peer digits in memory, and deletes the matches one
        // at a time.
        if (peerDigits == null || peerDigits.length() == 0) return;
        List<CallLog> all = getAllCallLogs();
        List<CallLog> toDelete = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            CallLog c = all.get(i);
            if (c == null) continue;
            String eff = CallLogPeerDigits.effectivePeerDigitsForHistory(c, selfTgid);
            if (eff != null && eff.equals(peerDigits)) {
                toDelete.add(c);
            }
        }
        for (int i = 0; i < toDelete.size(); i++) {
            deleteCallLog(toDelete.get(i));
        }
    }

    /**
     * Most recent call-log rows targeting {@code channelTg} in the given system, newest first,
     * at most {@code limit} rows.
     */
    public List<CallLog> getActivityLogForChannel(int channelTg, String systemId, int limit) {
        // Uses the systemId argument directly instead of resolvedSystemId, with null treated as
        // "".
        List<CallLog> logs = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String sid = systemId != null ? systemId : "";
            // The LIMIT is bound as text, for example 20 gives at most 20 rows. SQLite treats a
            // negative limit as having no limit.
            String sql = "SELECT * FROM " + TABLE_CALLLOG + " WHERE " + KEY_SYSTEM_ID + " = ?"
                    + " AND " + KEY_TARGETTG + " = ?"
                    + " ORDER BY " + KEY_EPOCHTIME + " DESC LIMIT ?";
            cursor = db.rawQuery(sql, new String[]{sid, String.valueOf(channelTg), String.valueOf(limit)});
            if (cursor.moveToFirst()) {
                do {
                    logs.add(callLogFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return logs;
    }

    /**
     * Counts by fetching every matching row of the current system and reading the cursor's row
     * count.
     */
    public int getCallLogCount() {
        SQLiteDatabase dbHandle = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = dbHandle.rawQuery("SELECT * FROM " + TABLE_CALLLOG + " WHERE "
                    + KEY_SYSTEM_ID + " = ?", new String[]{resolvedSystemId()});
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
