/*
 * Stores and queries direct text messages in one SQLite table, tagging every row with a system id.
 * Inserts take the system id from resolveSystemId. The read and delete methods take it as a
 * parameter and bind null as an empty string, so rows written with no active system are still
 * found. Both list queries select the same fifteen columns in the same order, and
 * cursorToDirectMessage reads them by position. A column added to one SELECT must therefore be
 * added to the other and to that reader at the same place.
 */
package net.jalrimex.ptt.core.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.PttActiveSystemProvider;
import net.jalrimex.ptt.core.messaging.DirectMessage;

public class MessageDatabaseHandler extends TextMessageHandler {

    // Database Version
    private static final int DATABASE_VERSION = 7;

    // Messages table name
    private static final String TABLE_NAME = "textmessages";

    // Messages Table Columns names
    private static final String COL_ID="id";
    private static final String COL_PEER="peer";
    private static final String COL_DIRECTION="direction";
    private static final String COL_MESSAGE="message";
    private static final String COL_IV="iv";
    private static final String COL_TIMESTAMP="timestamp";
    private static final String COL_READ_INDICATOR="readindicator";
    private static final String COL_MSGTYPE = "msgtype";
    private static final String COL_MSGPRIORITY = "msgpriority";
    private static final String COL_PEER_ADDRESS = "peer_address";
    /**
     * Filled from resolveSystemId on insert and used to scope the queries below; it is never read
     * back into DirectMessage.
     */
    private static final String COL_SYSTEM_ID = "system_id";
    private static final String COL_MSGID = "msgid";
    private static final String COL_KEY_ENVELOPE = "key_envelope";
    private static final String COL_DELIVERY_STATUS = "delivery_status";
    private static final String COL_EMAIL_MSG_ID = "email_msg_id";

    public MessageDatabaseHandler(Context context) {
        super(context, DATABASE_VERSION);
    }

    /**
     * The provider goes to the superclass; resolveSystemId null-checks what activeSystemProvider
     * returns because the one-argument form passes no provider.
     */
    public MessageDatabaseHandler(Context context, PttActiveSystemProvider provider) {
        super(context, DATABASE_VERSION, provider);
    }

    /**
     * Resolve the system id currently used as a partition key for message
     * storage. Returns an empty string when no provider is wired up or the
     * provider returns null, so inserts and queries stay well-formed.
     */
    private String resolveSystemId() {
        PttActiveSystemProvider provider = activeSystemProvider();
        if (provider != null) {
            String id = provider.getActiveSystemId();
            // A null id falls through to the empty string, so a provider with no active system
            // acts like no provider.
            if (id != null) return id;
        }
        return "";
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, or -1 when the insert fails. The system id is
     * taken at call time, not from the message.
     */
    public long insertDirectMessage(DirectMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_PEER, message.getPeer());
        values.put(COL_DIRECTION, message.getDirection());
        values.put(COL_MESSAGE, message.getMessage());
        values.put(COL_IV, message.getIV());
        values.put(COL_TIMESTAMP, message.getTimestamp());
        values.put(COL_READ_INDICATOR, message.getReadIndicator());
        values.put(COL_MSGTYPE, message.getMsgType());
        values.put(COL_MSGPRIORITY, message.getMsgPriority());
        values.put(COL_PEER_ADDRESS, message.getPeerAddress());
        values.put(COL_SYSTEM_ID, resolveSystemId());
        // Null msgid, key envelope and email id are written as empty strings, so every message
        // without a msgid holds "" and an empty-string lookup or status update matches all of
        // them.
        values.put(COL_MSGID, message.getMsgid() != null ? message.getMsgid() : "");
        values.put(COL_KEY_ENVELOPE, message.getKeyEnvelope() != null ? message.getKeyEnvelope() : "");
        values.put(COL_DELIVERY_STATUS, message.getDeliveryStatus());
        values.put(COL_EMAIL_MSG_ID, message.getEmailMsgId() != null ? message.getEmailMsgId() : "");

        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * Returns all messages in a thread (both directions) for a given peer
     * address within a specific system, ordered oldest-first.
     */
    public List<DirectMessage> getThreadMessages(String peerAddress, String systemId) {
        List<DirectMessage> result = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT " +
                COL_ID + ", " + COL_PEER + ", " + COL_DIRECTION + ", " +
                COL_MESSAGE + ", " + COL_IV + ", " + COL_TIMESTAMP + ", " +
                COL_READ_INDICATOR + ", " + COL_MSGTYPE + ", " + COL_MSGPRIORITY + ", " +
                COL_PEER_ADDRESS + ", " + COL_SYSTEM_ID + ", " +
                COL_MSGID + ", " + COL_KEY_ENVELOPE + ", " + COL_DELIVERY_STATUS + ", " +
                COL_EMAIL_MSG_ID +
                " FROM " + TABLE_NAME +
                " WHERE " + COL_PEER_ADDRESS + " = ? AND " + COL_SYSTEM_ID + " = ?" +
                " ORDER BY " + COL_TIMESTAMP + " ASC";
        // A null systemId is bound as "" to match rows inserted with no active system, since SQL
        // NULL never compares equal.
        Cursor cursor = db.rawQuery(sql, new String[]{peerAddress, systemId != null ? systemId : ""});
        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursorToDirectMessage(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns one representative row (the most recent message) per distinct
     * peerAddress within the given system, for building the inbox list.
     * Ordered by most-recent first.
     */
    public List<DirectMessage> getConversationSummaries(String systemId) {
        List<DirectMessage> result = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Subquery approach: join on max(timestamp) per peer_address within the system
        String sql = "SELECT " +
                "t." + COL_ID + ", " +
                "t." + COL_PEER + ", " +
                "t." + COL_DIRECTION + ", " +
                "t." + COL_MESSAGE + ", " +
                "t." + COL_IV + ", " +
                "t." + COL_TIMESTAMP + ", " +
                "t." + COL_READ_INDICATOR + ", " +
                "t." + COL_MSGTYPE + ", " +
                "t." + COL_MSGPRIORITY + ", " +
                "t." + COL_PEER_ADDRESS + ", " +
                "t." + COL_SYSTEM_ID + ", " +
                "t." + COL_MSGID + ", " +
                "t." + COL_KEY_ENVELOPE + ", " +
                "t." + COL_DELIVERY_STATUS + ", " +
                "t." + COL_EMAIL_MSG_ID +
                " FROM " + TABLE_NAME + " t" +
                " INNER JOIN (" +
                "   SELECT " + COL_PEER_ADDRESS + ", MAX(" + COL_TIMESTAMP + ") AS max_ts" +
                "   FROM " + TABLE_NAME +
                "   WHERE " + COL_SYSTEM_ID + " = ?" +
                "   GROUP BY " + COL_PEER_ADDRESS +
                " ) latest ON t." + COL_PEER_ADDRESS + " = latest." + COL_PEER_ADDRESS +
                " AND t." + COL_TIMESTAMP + " = latest.max_ts" +
                " WHERE t." + COL_SYSTEM_ID + " = ?" +
                " ORDER BY t." + COL_TIMESTAMP + " DESC";
        // The same id fills both placeholders. The first limits the per-peer MAX to this system,
        // and the second stops the join matching another system's row with the same peer and
        // timestamp. Example: peer A has rows at 100 and 250 in S and one at 250 in T; for S the
        // subquery yields 250, and the outer WHERE drops the T row, leaving one row. Two rows of
        // one peer sharing the latest timestamp are both returned.
        String sid = systemId != null ? systemId : "";
        Cursor cursor = db.rawQuery(sql, new String[]{sid, sid});
        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursorToDirectMessage(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns true if a message with the given msgid already exists for the
     * given system.
     */
    public boolean msgidExists(String msgid, String systemId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT " + COL_ID + " FROM " + TABLE_NAME +
                " WHERE " + COL_MSGID + " = ? AND " + COL_SYSTEM_ID + " = ? LIMIT 1",
                new String[]{msgid, systemId != null ? systemId : ""});
        try {
            // LIMIT 1 caps the cursor at one row, so the count is 0 or 1.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes all messages in a thread (peer + system) from local storage.
     */
    public void deleteThread(String peerAddress, String systemId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The deleted-row count from SQLiteDatabase.delete is discarded, so a thread with no rows
        // goes unreported.
        db.delete(TABLE_NAME,
                COL_PEER_ADDRESS + " = ? AND " + COL_SYSTEM_ID + " = ?",
                new String[]{peerAddress, systemId != null ? systemId : ""});
    }

    /** Deletes a single message row by its local primary key. */
    public void deleteMessage(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COL_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /** Updates the delivery_status of the message with the given msgid. */
    public void updateDeliveryStatus(String msgid, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_DELIVERY_STATUS, status);
        // Matches on msgid alone, not system id, so every row with that msgid in any system gets
        // the new status.
        db.update(TABLE_NAME, values, COL_MSGID + " = ?", new String[]{msgid});
    }

    private DirectMessage cursorToDirectMessage(Cursor cursor) {
        // Reads columns by position in the order both SELECTs list them. i advances once per
        // column, so each read must stay in step with the query.
        int i = 0;
        DirectMessage dm = new DirectMessage();
        dm.setID(cursor.getInt(i++));          // id
        dm.setPeer(cursor.getInt(i++));        // peer
        dm.setDirection(cursor.getInt(i++));   // direction
        // Nullable text columns become empty strings, so DirectMessage never carries null for
        // them.
        dm.setMessage(cursor.isNull(i) ? "" : cursor.getString(i)); i++;
        dm.setIV(cursor.isNull(i) ? "" : cursor.getString(i)); i++;
        dm.setTimestamp(cursor.getLong(i++));  // timestamp
        dm.setReadIndicator(cursor.getInt(i++)); // readindicator
        dm.setMsgType(cursor.isNull(i) ? "" : cursor.getString(i)); i++; // msgtype
        dm.setMsgPriority(cursor.getInt(i++)); // msgpriority
        dm.setPeerAddress(cursor.isNull(i) ? "" : cursor.getString(i)); i++; // peer_address
        // system_id is not stored in DirectMessage
        i++; // skip system_id column
        dm.setMsgid(cursor.isNull(i) ? "" : cursor.getString(i)); i++; // msgid
        dm.setKeyEnvelope(cursor.isNull(i) ? "" : cursor.getString(i)); i++; // key_envelope
        dm.setDeliveryStatus(cursor.getInt(i++)); // delivery_status
        dm.setEmailMsgId(cursor.isNull(i) ? "" : cursor.getString(i)); // email_msg_id
        return dm;
    }
}
