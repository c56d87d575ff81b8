/*
 * Stores text messages in an SQLite table and scopes nearly every read and write to one system id.
 * Each method opens the database itself, and `resolvedSystemId` picks the id: a value from
 * `setActiveSystemId` wins, then the provider's value, then the empty string. Rows written under
 * one id are invisible to queries run under another. `onCreate` builds the current schema, while
 * `onUpgrade` adds columns step by step so older databases end up with the same columns.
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
import net.jalrimex.ptt.core.messaging.TextMessage;

public class TextMessageHandler extends SQLiteOpenHelper {
	/**
	 * onUpgrade has steps for versions below 4, 5, 6 and 7, so raising this number needs a
	 * matching new step there and the same columns in onCreate.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "textmessages";
	private static final String TABLE_NAME = "textmessages";
	private static final String KEY_ID = "id";
	private static final String KEY_PEER = "peer";
	private static final String KEY_DIRECTION = "direction";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_IV = "iv";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_READINDICATOR = "readindicator";
	private static final String KEY_MSGTYPE = "msgtype";
	private static final String KEY_MSGPRIORITY = "msgpriority";
	private static final String KEY_PEER_ADDRESS = "peer_address";
	private static final String KEY_SYSTEM_ID = "system_id";

	/**
	 * The order here fixes the cursor indexes 0 to 10 read in getTextMessage and
	 * getAllTextMessages, with index 9 being peer_address. getTextMessage also splits this string
	 * on ", ", so the separator must stay exactly that.
	 */
	private static final String ROW_SELECT_COLUMNS = KEY_ID + ", " + KEY_PEER + ", " + KEY_DIRECTION + ", " + KEY_MESSAGE + ", " + KEY_IV + ", " + KEY_TIMESTAMP + ", " + KEY_READINDICATOR + ", " + KEY_MSGTYPE + ", " + KEY_MSGPRIORITY + ", " + KEY_PEER_ADDRESS + ", " + KEY_SYSTEM_ID;

	private final Context context;
	private final PttActiveSystemProvider systemProvider;
	/**
	 * Empty means no explicit id is set, so resolvedSystemId falls through to the provider.
	 */
	private String activeSystemId = "";

	/**
	 * Keeps the application context rather than the caller's context. The version argument lets
	 * subclasses open the database at another schema version.
	 */
	protected TextMessageHandler(Context context, int databaseVersion, PttActiveSystemProvider systemProvider) {
		super(context, DATABASE_NAME, null, databaseVersion);
		this.context = context.getApplicationContext();
		this.systemProvider = systemProvider;
	}

	public TextMessageHandler(Context context) {
		this(context, DATABASE_VERSION, defaultSystemProvider(context));
	}

	public TextMessageHandler(Context context, PttActiveSystemProvider systemProvider) {
		this(context, DATABASE_VERSION, systemProvider);
	}

	protected TextMessageHandler(Context context, int databaseVersion) {
		this(context, databaseVersion, defaultSystemProvider(context));
	}

	/**
	 * Yields a provider only when the application object implements the interface; otherwise null,
	 * and message scoping then falls back to the empty system id.
	 */
	private static PttActiveSystemProvider defaultSystemProvider(Context context) {
		Context appContext = context.getApplicationContext();
		return appContext instanceof PttActiveSystemProvider ? (PttActiveSystemProvider) appContext : null;
	}

	protected final PttActiveSystemProvider activeSystemProvider() {
		return systemProvider;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is created with system_id and peer_address already present, then the v6 and v7
		// helpers add their columns. A fresh database therefore matches one upgraded from an old
		// version.
		String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
				KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ KEY_PEER + " INTEGER," +
				KEY_DIRECTION + " INTEGER," +
				KEY_MESSAGE + " TEXT," +
				KEY_IV + " TEXT," +
				KEY_TIMESTAMP + " INTEGER," +
				KEY_READINDICATOR + " INTEGER," +
				KEY_MSGTYPE + " TEXT," +
				KEY_MSGPRIORITY + " INTEGER," +
				KEY_PEER_ADDRESS + " TEXT NOT NULL DEFAULT ''," +
				KEY_SYSTEM_ID + " TEXT NOT NULL DEFAULT ''" +
				")";
		db.execSQL(CREATE_TABLE);
		addSecureDmColumnsV6(db);
		addEmailMsgIdColumnV7(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks are cumulative, not exclusive: upgrading from version 4 runs the steps for 5,
		// 6 and 7 in that order.
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_SYSTEM_ID + " TEXT NOT NULL DEFAULT ''");
			db.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_SYSTEM_ID + " = '' WHERE " + KEY_SYSTEM_ID + " IS NULL");
		}
		if (oldVersion < 5) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_PEER_ADDRESS + " TEXT NOT NULL DEFAULT ''");
		}
		if (oldVersion < 6) {
			addSecureDmColumnsV6(db);
		}
		if (oldVersion < 7) {
			addEmailMsgIdColumnV7(db);
		}
	}

	/**
	 * SQLite needs a non-null default to add a NOT NULL column to a table that may already hold
	 * rows, so each column gets one here.
	 */
	private static void addSecureDmColumnsV6(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN msgid TEXT NOT NULL DEFAULT ''");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN key_envelope TEXT NOT NULL DEFAULT ''");
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN delivery_status INTEGER NOT NULL DEFAULT 0");
	}

	private static void addEmailMsgIdColumnV7(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN email_msg_id TEXT NOT NULL DEFAULT ''");
	}

	/**
	 * A null id is stored as "", which hands the choice back to the provider.
	 */
	public void setActiveSystemId(String systemId) {
		activeSystemId = systemId == null ? "" : systemId;
	}

	/**
	 * Only a null from the provider is skipped, so a provider returning "" yields "". For example,
	 * with no explicit id and a provider returning "sysA", rows are scoped to "sysA".
	 */
	private String resolvedSystemId() {
		if (activeSystemId != null && !activeSystemId.isEmpty()) {
			return activeSystemId;
		}
		if (systemProvider != null) {
			String providerSystem = systemProvider.getActiveSystemId();
			if (providerSystem != null) {
				return providerSystem;
			}
		}
		return "";
	}

	//Add A Text Message
	public long addTextMessage(TextMessage textmessage) {
		// Each new row is stamped with the system id in force at insert time. The v6 and v7
		// columns take their defaults. The result is the new row id, or -1 if the insert fails.
		SQLiteDatabase db=this.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put(KEY_PEER,textmessage.getPeer());
		values.put(KEY_DIRECTION,textmessage.getDirection());
		values.put(KEY_MESSAGE,textmessage.getMessage());
		values.put(KEY_IV,textmessage.getIV());
		values.put(KEY_TIMESTAMP,textmessage.getTimestamp());
		values.put(KEY_READINDICATOR,textmessage.getReadIndicator());
		values.put(KEY_MSGTYPE,textmessage.getMsgType());
		values.put(KEY_MSGPRIORITY,textmessage.getMsgPriority());
		values.put(KEY_PEER_ADDRESS,textmessage.getPeerAddress());
		values.put(KEY_SYSTEM_ID,resolvedSystemId());
		return db.insert(TABLE_NAME,null,values);
	}

	//Get A Text Message
	TextMessage getTextMessage(int id) {
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor cursor=null;
		try {
			// The column array comes from splitting ROW_SELECT_COLUMNS, so it follows the same
			// index order.
			cursor = db.query(TABLE_NAME, ROW_SELECT_COLUMNS.split(", "), KEY_ID + "=? AND " + KEY_SYSTEM_ID + "=?", new String[]{String.valueOf(id),resolvedSystemId()}, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// A null peer address is read as "".
				String peerAddress = cursor.isNull(9) ? "" : cursor.getString(9);
				String StringID = cursor.getString(0);
				String StringPeer = cursor.getString(1);
				String StringDir = cursor.getString(2);
				String StringMessage = cursor.getString(3);
				String StringIV = cursor.getString(4);
				long TimeStamp = cursor.getLong(5);
				String StringReadInd = cursor.getString(6);
				String StringMsgType = cursor.getString(7);
				String StringMsgPri = cursor.getString(8);
				return new TextMessage(Integer.parseInt(StringID),Integer.parseInt(StringPeer),Integer.parseInt(StringDir), StringMessage, StringIV, TimeStamp, Integer.parseInt(StringReadInd), StringMsgType, Integer.parseInt(StringMsgPri), peerAddress);
			}
			return new TextMessage();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	//Get All Text Messages
	public List<TextMessage> getAllTextMessages() {
		List<TextMessage> TextMessageList=new ArrayList<TextMessage>();
		// Messages come back newest first, ordered by timestamp, and only for the current system.
		String selectQuery="SELECT " + ROW_SELECT_COLUMNS + " FROM " + TABLE_NAME + " WHERE " + KEY_SYSTEM_ID + "=? ORDER BY " + KEY_TIMESTAMP + " DESC";
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor cursor=db.rawQuery(selectQuery,new String[]{resolvedSystemId()});
		try {
			if (cursor.moveToFirst()) {
				do {
					TextMessage textmessage = new TextMessage();
					textmessage.setID(Integer.parseInt(cursor.getString(0)));
					textmessage.setPeer(Integer.parseInt(cursor.getString(1)));
					textmessage.setDirection(Integer.parseInt(cursor.getString(2)));
					textmessage.setMessage(cursor.getString(3));
					textmessage.setIV(cursor.getString(4));
					textmessage.setTimestamp(cursor.getLong(5));
					textmessage.setReadIndicator(Integer.parseInt(cursor.getString(6)));
					textmessage.setMsgType(cursor.getString(7));
					textmessage.setMsgPriority(Integer.parseInt(cursor.getString(8)));
					textmessage.setPeerAddress(cursor.isNull(9) ? "" : cursor.getString(9));
					TextMessageList.add(textmessage);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return TextMessageList;
	}

	//update Text Message
	public int updateTextMessage(TextMessage textmessage) {
		// The row is matched by id alone, not by system id. system_id is not among the written
		// values, so the row keeps the system id it already has.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_PEER,textmessage.getPeer());
		values.put(KEY_DIRECTION,textmessage.getDirection());
		values.put(KEY_MESSAGE,textmessage.getMessage());
		values.put(KEY_IV,textmessage.getIV());
		values.put(KEY_TIMESTAMP,textmessage.getTimestamp());
		values.put(KEY_READINDICATOR,textmessage.getReadIndicator());
		values.put(KEY_MSGTYPE,textmessage.getMsgType());
		values.put(KEY_MSGPRIORITY,textmessage.getMsgPriority());
		values.put(KEY_PEER_ADDRESS,textmessage.getPeerAddress());
		return db.update(TABLE_NAME, values, KEY_ID + " = ?",new String[] { String.valueOf(textmessage.getID())});
	}

	//Mark All Text Messages As Read
	public void markAllTextMessagesAsRead() {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_READINDICATOR,1);
		// Only unread rows (indicator 0) in the current system are flipped to 1. Rows in other
		// systems stay unread.
		db.update(TABLE_NAME, values, KEY_READINDICATOR + " = ? AND " + KEY_SYSTEM_ID + " = ?",new String[]{String.valueOf(0),resolvedSystemId()});
	}

	//Mark Specific Text Message As Read
	public void markTextMessageAsRead(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_READINDICATOR,1);
		// No row changes if the id belongs to a different system.
		db.update(TABLE_NAME, values, KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?",new String[]{String.valueOf(id),resolvedSystemId()});
	}

	//delete Text Message
	public void deleteTextMessage(TextMessage textmessage) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The delete matches both the message id and the current system id.
		db.delete(TABLE_NAME, KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?",new String[] { String.valueOf(textmessage.getID()),resolvedSystemId()});
	}

	//getTextMessage Count
	public int getTextMessageCount() {
		SQLiteDatabase db=this.getReadableDatabase();
		// The count is the number of selected id rows, not a COUNT(*) query.
		Cursor cursor=db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_NAME + " WHERE " + KEY_SYSTEM_ID + " = ?",new String[]{resolvedSystemId()});
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	//getUnreadTextMessage Count
	public int getUnreadTextMessageCount() {
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor cursor=db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_NAME + " WHERE " + KEY_READINDICATOR + " = 0 AND " + KEY_SYSTEM_ID + " = ?",new String[]{resolvedSystemId()});
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	//getUnreadAlertCount
	public int getUnreadAlertCount() {
		SQLiteDatabase db=this.getReadableDatabase();
		// Only rows whose type is the literal 'alert' are counted.
		Cursor cursor=db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_NAME + " WHERE " + KEY_MSGTYPE + " = 'alert' AND " + KEY_READINDICATOR + " = 0 AND " + KEY_SYSTEM_ID + " = ?",new String[]{resolvedSystemId()});
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	//getUnreadNon-Alert Count
	public int getUnreadNonAlertCount() {
		SQLiteDatabase db=this.getReadableDatabase();
		// In SQL, a NULL msgtype fails both `= 'alert'` and `!= 'alert'`. Such unread rows are
		// counted in neither this method nor getUnreadAlertCount, though getUnreadTextMessageCount
		// includes them.
		Cursor cursor=db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_NAME + " WHERE " + KEY_MSGTYPE + " != 'alert' AND " + KEY_READINDICATOR + " = 0 AND " + KEY_SYSTEM_ID + " = ?",new String[]{resolvedSystemId()});
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** Mark all unread messages in a thread as read. */
	public void markThreadMessagesAsRead(String peerAddress, String systemId) {
		// Uses the system id passed in, not resolvedSystemId. Null arguments become "", so they
		// match rows stored with an empty peer address or system id.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_READINDICATOR, 1);
		db.update(TABLE_NAME, values,
				KEY_PEER_ADDRESS + " = ? AND " + KEY_SYSTEM_ID + " = ? AND " + KEY_READINDICATOR + " = 0",
				new String[]{peerAddress == null ? "" : peerAddress, systemId == null ? "" : systemId});
	}
}
