package net.jalrimex.ptt.core.android.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Handles user-set contact labels for DNI and group contacts.
 * <p>
 * Group labels are stored in {@code group_contacts_system} scoped by
 * {@code (system_id, group_id)}.
 * DNI labels are stored in {@code dni_contacts_global} by {@code (dni)}.
 */
public class ContactLabelManager {

    /**
     * Created once on first request and reused for the life of the process.
     */
    private static ContactLabelManager sInstance;
    private final PttContactsHandler mDbHandler;

    private ContactLabelManager(final Context context) {
        // Holds the application context so the singleton does not keep an Activity alive.
        mDbHandler = new PttContactsHandler(context.getApplicationContext());
    }

    /**
     * Synchronized so two first callers cannot build two instances; the context passed on later
     * calls is ignored.
     */
    public static synchronized ContactLabelManager getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new ContactLabelManager(context);
        }
        return sInstance;
    }

    // =========================================================================
    // DNI (type 1) contacts — global
    // =========================================================================

    /**
     * Set or update a label for a DNI contact.
     *
     * @param dni    DNI identifier
     * @param label  user-provided label, or null/empty to clear
     */
    public synchronized void setLabel(final String dni, final String label) {
        final SQLiteDatabase database = mDbHandler.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("dni", dni);
        // Null and empty labels are both stored as SQL NULL, so getLabel returns null for either.
        if (label == null || label.length() == 0) {
            values.putNull("label");
        } else {
            values.put("label", label);
        }
        // Stored in whole seconds; readers multiply by 1000 to get milliseconds.
        values.put("updated_at",
                System.currentTimeMillis() / 1000L);
        // On a key conflict SQLite deletes the old row and inserts this one, so every column must
        // be set here or it would be reset.
        database.insertWithOnConflict("dni_contacts_global",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Resolve display label for a DNI contact.
     *
     * @param peerDni peer DNI identifier
     * @return label if set, else formatted DNI as {@code 0000-0000-0000-0000}
     */
    public synchronized String resolveLabel(final String peerDni) {
        // An empty label counts as unset and falls back to the formatted DNI.
        final String label = getLabel(peerDni);
        if (label != null && label.length() > 0) {
            return label;
        }
        // For example "1234567812345678" becomes "1234-5678-1234-5678".
        return formatDni(peerDni);
    }

    /**
     * Get the raw label for a DNI contact (no fallback).
     *
     * @param peerDni peer DNI identifier
     * @return label or null if none has been set
     */
    public synchronized String getLabel(final String peerDni) {
        final SQLiteDatabase database = mDbHandler.getReadableDatabase();
        final Cursor cursor = database.query(
                "dni_contacts_global",
                new String[]{ "label" },
                "dni = ?",
                new String[]{ peerDni },
                null, null, null
        );
        try {
            // Only the first matching row is read; no row gives null.
            if (cursor.moveToFirst()) {
                final int i = cursor.getColumnIndex("label");
                if (!cursor.isNull(i)) {
                    return cursor.getString(i);
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /** Last modify time for the global DNI row, in seconds, or {@code 0}. */
    public synchronized long getDniLabelUpdatedAtSeconds(final String peerDni) {
        final SQLiteDatabase database = mDbHandler.getReadableDatabase();
        final Cursor cursor = database.query(
                "dni_contacts_global",
                new String[]{ "updated_at" },
                "dni = ?",
                new String[]{ peerDni },
                null, null, null
        );
        try {
            if (cursor.moveToFirst()) {
                final int i = cursor.getColumnIndex("updated_at");
                // getColumnIndex returns -1 for a missing column, which is treated like a NULL
                // value.
                if (i >= 0 && !cursor.isNull(i)) {
                    return cursor.getLong(i);
                }
            }
            // 0 means no row or no stored time, and sorts as oldest once converted to
            // milliseconds.
            return 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * Delete a DNI contact for {@code dni} (removes row from {@code dni_contacts_global}).
     */
    public synchronized void deleteContact(final String dni) {
        final SQLiteDatabase database = mDbHandler.getWritableDatabase();
        database.delete(
                "dni_contacts_global",
                "dni = ?",
                new String[]{ dni }
        );
    }

    // =========================================================================
    // Group (type 2) contacts — per system
    // =========================================================================

    /**
     * Set or update a label for a group contact.
     *
     * @param systemId   system identifier
     * @param talkgroupId target talk-group ID
     * @param label      user-provided label, or null/empty to clear
     */
    public synchronized void setGroupLabel(
            final String systemId,
            final String talkgroupId,
            final String label
    ) {
        // Null ids are stored as "" because "= ?" never matches a SQL NULL; the getters and delete
        // normalize the same way so they find this row.
        final String normalizedSystemId = (systemId == null) ? "" : systemId;
        final String normalizedTalkgroupId = (talkgroupId == null) ? "" : talkgroupId;
        final SQLiteDatabase database = mDbHandler.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("system_id", normalizedSystemId);
        values.put("group_id", normalizedTalkgroupId);
        if (label == null || label.length() == 0) {
            values.putNull("label");
        } else {
            values.put("label", label);
        }
        values.put("updated_at",
                System.currentTimeMillis() / 1000L);
        database.insertWithOnConflict("group_contacts_system",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Get the raw label for a group contact (no fallback).
     *
     * @param systemId   system identifier
     * @param talkgroupId target talk-group ID
     * @return label or null if none has been set
     */
    public synchronized String getGroupLabel(final String systemId, final String talkgroupId) {
        // Must match the normalization in setGroupLabel, or a null id would miss the row written
        // for it.
        final String normalizedSystemId = (systemId == null) ? "" : systemId;
        final String normalizedTalkgroupId = (talkgroupId == null) ? "" : talkgroupId;
        final SQLiteDatabase database = mDbHandler.getReadableDatabase();
        final Cursor cursor = database.query(
                "group_contacts_system",
                new String[]{ "label" },
                "system_id = ? AND group_id = ?",
                new String[]{ normalizedSystemId, normalizedTalkgroupId },
                null, null, null
        );
        try {
            if (cursor.moveToFirst()) {
                final int i = cursor.getColumnIndex("label");
                if (!cursor.isNull(i)) {
                    return cursor.getString(i);
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /** Last modify time for the group row, in seconds, or {@code 0}. */
    public synchronized long getGroupLabelUpdatedAtSeconds(
            final String systemId,
            final String talkgroupId
    ) {
        final String normalizedSystemId = (systemId == null) ? "" : systemId;
        final String normalizedTalkgroupId = (talkgroupId == null) ? "" : talkgroupId;
        final SQLiteDatabase database = mDbHandler.getReadableDatabase();
        final Cursor cursor = database.query(
                "group_contacts_system",
                new String[]{ "updated_at" },
                "system_id = ? AND group_id = ?",
                new String[]{ normalizedSystemId, normalizedTalkgroupId },
                null, null, null
        );
        try {
            if (cursor.moveToFirst()) {
                final int i = cursor.getColumnIndex("updated_at");
                if (i >= 0 && !cursor.isNull(i)) {
                    return cursor.getLong(i);
                }
            }
            return 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * Resolve display label for a group contact.
     *
     * @param systemId    system identifier
     * @param talkgroupId target talk-group ID
     * @return label if set, else the talk-group ID (empty if null)
     */
    public synchronized String resolveGroupLabel(final String systemId, final String talkgroupId) {
        final String label = getGroupLabel(systemId, talkgroupId);
        if (label != null && label.length() > 0) {
            return label;
        }
        // Falls back to the raw talk-group ID, not a formatted one.
        return talkgroupId == null ? "" : talkgroupId;
    }

    /**
     * Delete a group contact for {@code (systemId, groupId)}.
     */
    public synchronized void deleteGroupContact(final String systemId, final String groupId) {
        // Same null-to-empty rule as setGroupLabel, so a null id deletes the row stored under "".
        final String normalizedSystemId = (systemId == null) ? "" : systemId;
        final String normalizedGroupId = (groupId == null) ? "" : groupId;
        final SQLiteDatabase database = mDbHandler.getWritableDatabase();
        database.delete(
                "group_contacts_system",
                "system_id = ? AND group_id = ?",
                new String[]{ normalizedSystemId, normalizedGroupId }
        );
    }

    // =========================================================================
    // Formatting
    // =========================================================================

    private static String formatDni(final String dni) {
        if (dni == null) {
            return "";
        }
        // Only 16-character strings are grouped; any other length is returned unchanged.
        if (dni.length() == 16) {
            return dni.substring(0, 4) + "-" + dni.substring(4, 8) + "-" +
                    dni.substring(8, 12) + "-" + dni.substring(12, 16);
        }
        return dni;
    }

}
