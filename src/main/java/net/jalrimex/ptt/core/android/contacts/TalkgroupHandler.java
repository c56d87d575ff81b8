/*
 * Stores talkgroups in a local SQLite table and reads them back as Talkgroup objects, scoped by a
 * system id. The scope comes from resolvedSystemId: an explicit value set through
 * setActiveSystemId wins, otherwise the provider's active id, otherwise the empty string. Almost
 * every read, update and delete filters on that scope; getTalkgroupAnySystem and the fallback in
 * updateTalkgroupScan can match by id alone. At insert time a routing class "P" or "G" is derived
 * into tg_type, and the list methods split rows on it. Each write of a public key also copies it
 * into kem_publickey when it decodes to an ML-KEM-768 encapsulation key.
 */
package net.jalrimex.ptt.core.android.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.PttActiveSystemProvider;
import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Each instance keeps its own explicit scope, so two handlers on the same database file can see
 * different rows if they are given different setActiveSystemId values.
 */
public class TalkgroupHandler extends SQLiteOpenHelper {

	/**
	 * Opening a database stored at a lower version runs onUpgrade, whose steps are keyed on
	 * oldVersion and run in sequence. A version 2 table therefore passes through every step from
	 * is_scan up to kem_publickey.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "talkgroups";
	private static final String TABLE_NAME = "talkgroups";
	private static final String KEY_ID = "id";
	private static final String KEY_LABEL = "label";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_PRESHAREDKEY = "presharedkey";
	private static final String KEY_PUBLICKEY = "publickey";
	private static final String KEY_DEVICE_UUID = "device_uuid";
	private static final String KEY_IS_SCAN = "is_scan";
	/** ML-KEM-768 encapsulation key, Base64. */
	private static final String KEY_KEM_PUBLICKEY = "kem_publickey";
	private static final String KEY_SYSTEM_ID = "system_id";
	/**
	 * Routing class discriminator. {@code "P"} for a private peer, {@code "G"} for a group channel.
	 * <p>
	 * A row whose {@code device_uuid} carries a 16-digit checksum-valid DNI is classified
	 * as {@code "P"}; otherwise the stored value (or the {@code "G"} default) applies. See
	 * {@link #listPrivatePeerTalkgroupsForContacts()} and
	 * {@link #listGroupChannelTalkgroupsForContacts()}.
	 */
	private static final String KEY_TG_TYPE = "tg_type";

	private final Context context;
	/**
	 * May be null. When it is and no explicit id was set, every scoped query uses the empty system
	 * id.
	 */
	private final PttActiveSystemProvider systemProvider;
	/** Optional explicit system ID set via {@link #setActiveSystemId(String)}; overrides provider when non-empty. */
	private String activeSystemId = "";

	public TalkgroupHandler(Context context, PttActiveSystemProvider systemProvider) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context.getApplicationContext();
		this.systemProvider = systemProvider;
	}

	public TalkgroupHandler(Context context) {
		// The provider is taken from the application object when that object implements
		// PttActiveSystemProvider. Otherwise the provider is null.
		this(context, defaultSystemProvider(context));
	}

	private static PttActiveSystemProvider defaultSystemProvider(Context context) {
		Context app = context.getApplicationContext();
		return app instanceof PttActiveSystemProvider ? (PttActiveSystemProvider) app : null;
	}
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The first five columns keep the order id, label, timestamp, presharedkey, publickey,
        // because the list readers fetch them by position 0 to 4. Later columns sit in different
        // positions in created and upgraded tables, so they are looked up by name. In a table made
        // here, id is the INTEGER PRIMARY KEY, so an id is unique across all system ids.
        String CREATE_TALKGROUP_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_LABEL + " TEXT,"
                + KEY_TIMESTAMP + " INTEGER,"
                + KEY_PRESHAREDKEY + " TEXT,"
                + KEY_PUBLICKEY + " TEXT,"
                + KEY_KEM_PUBLICKEY + " TEXT,"
                + KEY_IS_SCAN + " INTEGER DEFAULT 0,"
                + KEY_DEVICE_UUID + " TEXT,"
                + KEY_SYSTEM_ID + " TEXT NOT NULL DEFAULT '',"
                + KEY_TG_TYPE + " TEXT NOT NULL DEFAULT 'G'"
                + ")";
        db.execSQL(CREATE_TALKGROUP_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // This runs on every open, after any onUpgrade. It adds kem_publickey to a table that
        // lacks it even when the version already matches. Read-only handles are skipped because an
        // ALTER cannot run on them.
        if (!db.isReadOnly() && !talkgroupTableHasColumn(db, KEY_KEM_PUBLICKEY)) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_KEM_PUBLICKEY + " TEXT");
        }
    }

    private static boolean talkgroupTableHasColumn(SQLiteDatabase db, String column) {
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + TABLE_NAME + ")", null);
            if (c == null) {
                return false;
            }
            int ni = c.getColumnIndex("name");
            while (c.moveToNext()) {
                if (ni >= 0 && column.equals(c.getString(ni))) {
                    return true;
                }
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are independent ifs, not else-ifs, so an old database receives every later
        // column in turn. For example, oldVersion 4 runs the steps for 5, 6 and 7.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_IS_SCAN + " INTEGER DEFAULT 0");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_DEVICE_UUID + " TEXT");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_SYSTEM_ID + " TEXT NOT NULL DEFAULT ''");
            // Rows without a system scope belong to the default empty system_id.
            db.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_SYSTEM_ID + " = '' WHERE " + KEY_SYSTEM_ID + " IS NULL");
        }
        if (oldVersion < 6) {
            // Add the P/G routing-class column with a "G" default, then back-fill "P" on
            // rows whose device_uuid carries a checksum-valid DNI.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_TG_TYPE + " TEXT NOT NULL DEFAULT 'G'");
            // This must run after the ALTER, because the update it issues writes into the new
            // tg_type column.
            backfillTgTypeV6(db);
        }
        if (oldVersion < 7) {
            // This is the step that brings a version 6 table up to the column set that onCreate
            // builds.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_KEM_PUBLICKEY + " TEXT");
        }
    }

    /**
     * Returns true only when the string decodes to exactly 1184 bytes, the ML-KEM-768
     * encapsulation key size. Null or empty input returns false.
     */
    private static boolean isMlkem768EncapsulationKeyB64(String b64) {
        if (b64 == null || b64.isEmpty()) {
            return false;
        }
        byte[] raw = null;
        try {
            // Standard Base64 is tried first. A decode failure is swallowed so that the URL-safe
            // alphabet can be tried next.
            raw = PttAndroidBase64.decodeNoWrap(b64);
        } catch (IllegalArgumentException ignored) {
        }
        if (raw == null || raw.length == 0) {
            try {
                raw = PttAndroidBase64.decodeUrlSafeNoWrap(b64);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Any other decoded length, including one that fails in both alphabets, is rejected.
        return raw != null && raw.length == 1184;
    }

    private static void applyKemPublicKeyFromCursor(Cursor cursor, Talkgroup t) {
        if (cursor == null || t == null) {
            return;
        }
        // k is -1 when the cursor did not select this column. A NULL value leaves the talkgroup's
        // existing KEM key untouched.
        int k = cursor.getColumnIndex(KEY_KEM_PUBLICKEY);
        if (k >= 0 && !cursor.isNull(k)) {
            t.setKemPublicKey(cursor.getString(k));
        }
    }

    /**
     * v5 to v6 back-fill. For every row whose {@code device_uuid} decodes as a
     * checksum-valid 16-digit DNI, set {@code tg_type} to {@code "P"}. All other rows
     * keep the default {@code "G"} value.
     */
    private static void backfillTgTypeV6(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME,
                    new String[] {KEY_ID, KEY_SYSTEM_ID, KEY_DEVICE_UUID},
                    null, null, null, null, null);
            if (c == null) {
                return;
            }
            while (c.moveToNext()) {
                // Columns are looked up by name because this cursor selects only three of them.
                int id = c.getInt(c.getColumnIndex(KEY_ID));
                String scope = c.getString(c.getColumnIndex(KEY_SYSTEM_ID));
                if (scope == null) {
                    scope = "";
                }
                String rawDni = c.getString(c.getColumnIndex(KEY_DEVICE_UUID));
                String digits = rawDni != null ? DialerAddressFormat.digitsOnly(rawDni) : "";
                // The row is skipped unless its device_uuid, reduced through
                // DialerAddressFormat.digitsOnly, has exactly 16 characters and passes
                // DniCalculator.isValid. A NULL uuid becomes "" and is skipped too.
                if (digits.length() != 16 || !DniCalculator.isValid(digits)) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put(KEY_TG_TYPE, "P");
                // The update matches on both the id and the scope that were just read, so it
                // touches only the current row.
                db.update(TABLE_NAME, cv,
                        KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?",
                        new String[] {String.valueOf(id), scope});
            }
        } finally {
            if (c != null) c.close();
        }
    }

    public void setActiveSystemId(String systemId) {
        // Null is stored as "". That makes resolvedSystemId fall back to the provider again.
        activeSystemId = (systemId != null) ? systemId : "";
    }

    /**
     * An explicit "sysA" returns "sysA". An empty explicit id with a provider reporting "sysB"
     * returns "sysB". With no provider, or a provider returning null, the result is "".
     */
    private String resolvedSystemId() {
        String out = activeSystemId;
        if (out == null || out.isEmpty()) {
            out = systemProvider != null ? systemProvider.getActiveSystemId() : null;
            if (out == null) out = "";
        }
        return out;
    }

    /**
     * Derive the routing {@code tg_type} from the talkgroup at insert time.
     *
     * <ul>
     *   <li>A DNI-shaped {@code device_uuid} (16 digits, checksum-valid) classifies the
     *       talkgroup as {@code "P"}.</li>
     *   <li>Otherwise the first character of the talkgroup's own {@code tg_type} is used,
     *       or {@code "G"} when it is empty.</li>
     * </ul>
     */
    private static String inferTgTypeForInsert(Talkgroup tg) {
        // A null talkgroup gets the default "G".
        if (tg == null) return "G";
        String rawDni = tg.getDeviceUUID();
        String digits = rawDni != null ? DialerAddressFormat.digitsOnly(rawDni) : "";
        // The DNI test wins over any tg_type already set on the object. For that reason an object
        // marked "G" but carrying a valid 16-digit uuid is stored as "P".
        if (digits.length() == 16 && DniCalculator.isValid(digits)) {
            return "P";
        }
        String explicit = tg.getTgType();
        if (explicit != null && explicit.length() > 0) {
            // Only the first character is kept and its case is preserved, so "Group" gives "G" and
            // "private" gives "p". The peer query matches "P" exactly.
            return explicit.substring(0, 1);
        }
        return "G";
    }

    private static void applyTgTypeFromCursor(Cursor c, Talkgroup tg) {
        if (tg == null || c == null) return;
        // A missing or NULL tg_type leaves whatever the Talkgroup object already holds.
        int idx = c.getColumnIndex(KEY_TG_TYPE);
        if (idx >= 0 && !c.isNull(idx)) {
            tg.setTgType(c.getString(idx));
        }
    }

    public long addTalkgroup(Talkgroup tg) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The id is the primary key. Because conflicts are ignored below, a talkgroup whose id
        // already exists in any system id is not inserted.
        values.put(KEY_ID, tg.getID());
        values.put(KEY_LABEL, tg.getLabel());
        values.put(KEY_TIMESTAMP, tg.getTimestamp());
        values.put(KEY_PRESHAREDKEY, tg.getPreSharedKey());
        values.put(KEY_PUBLICKEY, tg.getPublicKey());
        // An empty or null KEM key leaves the column NULL instead of storing "".
        if (tg.getKemPublicKey() != null && !tg.getKemPublicKey().isEmpty()) {
            values.put(KEY_KEM_PUBLICKEY, tg.getKemPublicKey());
        }
        values.put(KEY_IS_SCAN, tg.isScan() ? 1 : 0);
        // A null uuid leaves device_uuid NULL, so the exact-match lookup in
        // getTalkgroupByDeviceUUID never finds this row.
        if (tg.getDeviceUUID() != null) {
            values.put(KEY_DEVICE_UUID, tg.getDeviceUUID());
        }
        // The row is stamped with the scope at insert time. Later scoped reads see it only while
        // that same scope is active.
        values.put(KEY_SYSTEM_ID, resolvedSystemId());
        values.put(KEY_TG_TYPE, inferTgTypeForInsert(tg));
        
        // An existing row with the same id is left unchanged.
        long res = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // This closes the helper's shared database. The next getWritableDatabase or
        // getReadableDatabase call reopens it.
        db.close();
        return res;
    }

    public Talkgroup getTalkgroupByDeviceUUID(String deviceUUID) {
        if (deviceUUID == null || deviceUUID.isEmpty()) return null;
        // The needle is trimmed before the SQL comparison, but stored values are compared as they
        // are. That is why the fallback below also trims them.
        String needle = deviceUUID.trim();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{
                    KEY_ID, KEY_LABEL, KEY_TIMESTAMP, KEY_PRESHAREDKEY,
                    KEY_PUBLICKEY, KEY_IS_SCAN, KEY_DEVICE_UUID, KEY_TG_TYPE, KEY_KEM_PUBLICKEY
                },
                KEY_DEVICE_UUID + "=? AND " + KEY_SYSTEM_ID + "=?",
                new String[]{needle, resolvedSystemId()}, null, null, null);
        // Only the first matching row in the active scope is used.
        if (cursor != null && cursor.moveToFirst()) {
            Talkgroup tg = new Talkgroup(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), (int) cursor.getLong(2),
                    cursor.getString(3), cursor.getString(4));
            tg.setScan(cursor.getInt(5) == 1);
            int udIdx = cursor.getColumnIndex(KEY_DEVICE_UUID);
            if (udIdx >= 0 && !cursor.isNull(udIdx)) {
                tg.setDeviceUUID(cursor.getString(udIdx));
            }
            applyTgTypeFromCursor(cursor, tg);
            applyKemPublicKeyFromCursor(cursor, tg);
            cursor.close();
            return tg;
        }
        if (cursor != null) {
            cursor.close();
        }
        // The fallback runs only when the exact scoped match finds nothing. It scans
        // getAllTalkgroups, which covers only the active scope, ordered by id from high to low.
        String needleDigits = DialerAddressFormat.digitsOnly(needle);
        List<Talkgroup> all = getAllTalkgroups();
        for (int i = 0; i < all.size(); i++) {
            Talkgroup t = all.get(i);
            if (t == null) continue;
            String stored = t.getDeviceUUID();
            if (stored == null) continue;
            stored = stored.trim();
            boolean hit = stored.equalsIgnoreCase(needle);
            // The digit comparison applies only when the needle reduces to 16 characters. Shorter
            // input matches only through the case-insensitive text comparison.
            if (!hit && needleDigits.length() == 16) {
                hit = needleDigits.equals(DialerAddressFormat.digitsOnly(stored));
            }
            if (hit) {
                // Since the list is ordered by descending id, the first hit is the matching row
                // with the highest id.
                return t;
            }
        }
        return null;
    }

    public Talkgroup getTalkgroup(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_ID,
                        KEY_LABEL, KEY_TIMESTAMP, KEY_PRESHAREDKEY,
                        KEY_PUBLICKEY, KEY_IS_SCAN, KEY_DEVICE_UUID, KEY_TG_TYPE, KEY_KEM_PUBLICKEY}, KEY_ID + "=? AND " + KEY_SYSTEM_ID + "=?",
                new String[]{String.valueOf(id), resolvedSystemId()}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The column order here follows the projection array, not the table layout, so
            // positions 0 to 5 are fixed by that array.
            Talkgroup tg = new Talkgroup(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), (int) cursor.getLong(2),
                    cursor.getString(3), cursor.getString(4));
            tg.setScan(cursor.getInt(5) == 1);
            int udIdx = cursor.getColumnIndex(KEY_DEVICE_UUID);
            if (udIdx >= 0 && !cursor.isNull(udIdx)) {
                tg.setDeviceUUID(cursor.getString(udIdx));
            }
            applyTgTypeFromCursor(cursor, tg);
            applyKemPublicKeyFromCursor(cursor, tg);
            cursor.close();
            return tg;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns the talkgroup matching {@code id} across <em>any</em> system_id.
     * Unlike {@link #getTalkgroup(int)} (which is scoped to the active system),
     * this falls back to a lookup by id alone.
     */
    public Talkgroup getTalkgroupAnySystem(int id) {
        // Prefer the active-system-scoped lookup first.
        Talkgroup tg = getTalkgroup(id);
        if (tg != null) return tg;

        // This second query drops the system_id filter, so it can return a row stored under
        // another scope.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{KEY_ID, KEY_LABEL, KEY_TIMESTAMP, KEY_PRESHAREDKEY,
                        KEY_PUBLICKEY, KEY_IS_SCAN, KEY_DEVICE_UUID, KEY_TG_TYPE, KEY_KEM_PUBLICKEY},
                KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, "1");
        if (cursor != null && cursor.moveToFirst()) {
            int iId = cursor.getColumnIndex(KEY_ID);
            int iLabel = cursor.getColumnIndex(KEY_LABEL);
            int iTs = cursor.getColumnIndex(KEY_TIMESTAMP);
            int iPsk = cursor.getColumnIndex(KEY_PRESHAREDKEY);
            int iPub = cursor.getColumnIndex(KEY_PUBLICKEY);
            int iScan = cursor.getColumnIndex(KEY_IS_SCAN);
            int iUuid = cursor.getColumnIndex(KEY_DEVICE_UUID);

            // Unlike getTalkgroup, NULL label, key and timestamp values are replaced with "", null
            // and 0 rather than passed through.
            Talkgroup result = new Talkgroup(cursor.getInt(iId),
                    iLabel >= 0 && !cursor.isNull(iLabel) ? cursor.getString(iLabel) : "",
                    iTs >= 0 ? cursor.getLong(iTs) : 0L,
                    iPsk >= 0 && !cursor.isNull(iPsk) ? cursor.getString(iPsk) : null,
                    iPub >= 0 && !cursor.isNull(iPub) ? cursor.getString(iPub) : null);
            result.setScan(iScan >= 0 && cursor.getInt(iScan) == 1);
            if (iUuid >= 0 && !cursor.isNull(iUuid)) {
                result.setDeviceUUID(cursor.getString(iUuid));
            }
            applyTgTypeFromCursor(cursor, result);
            applyKemPublicKeyFromCursor(cursor, result);
            cursor.close();
            return result;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public List<Talkgroup> getAllTalkgroups() {
        List<Talkgroup> talkGroupList = new ArrayList<>();
        // SELECT * reads columns in table order, which is why positions 0 to 4 are safe but later
        // columns are looked up by name.
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_SYSTEM_ID + "=? ORDER BY " + KEY_ID + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{resolvedSystemId()});
        if (cursor.moveToFirst()) {
            do {
                Talkgroup tg = new Talkgroup();
                // The id is read as text and parsed back to an int.
                tg.setID(Integer.parseInt(cursor.getString(0)));
                tg.setLabel(cursor.getString(1));
                tg.setTimestamp(cursor.getLong(2));
                tg.setPreSharedKey(cursor.getString(3));
                tg.setPublicKey(cursor.getString(4));
                // A row with NULL is_scan reads as 0, so the talkgroup is not in the scan list.
                tg.setScan(cursor.getInt(cursor.getColumnIndex(KEY_IS_SCAN)) == 1);
                int udIdx = cursor.getColumnIndex(KEY_DEVICE_UUID);
                if (udIdx >= 0 && !cursor.isNull(udIdx)) {
                    tg.setDeviceUUID(cursor.getString(udIdx));
                }
                applyTgTypeFromCursor(cursor, tg);
                applyKemPublicKeyFromCursor(cursor, tg);
                talkGroupList.add(tg);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return talkGroupList;
    }

    /**
     * Returns private peer rows ({@code tg_type = "P"}) for the active system.
     */
    public List<Talkgroup> listPrivatePeerTalkgroupsForContacts() {
        return listTalkgroupsByTgTypePredicate(true);
    }

    /**
     * Returns group channel rows for the active system (tgType != "P").
     */
    public List<Talkgroup> listGroupChannelTalkgroupsForContacts() {
        return listTalkgroupsByTgTypePredicate(false);
    }

    private List<Talkgroup> listTalkgroupsByTgTypePredicate(boolean peerRows) {
        List<Talkgroup> talkGroupList = new ArrayList<>();
        String sid = resolvedSystemId();
        // Rows are split only on exact "P". Every other tg_type value, including "p", lands in the
        // group list.
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_SYSTEM_ID + "=? AND "
                + KEY_TG_TYPE + " " + (peerRows ? "=?" : "!=?");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                selectQuery,
                new String[]{sid, "P"});
        if (cursor.moveToFirst()) {
            do {
                Talkgroup tg = new Talkgroup();
                tg.setID(Integer.parseInt(cursor.getString(0)));
                tg.setLabel(cursor.getString(1));
                tg.setTimestamp(cursor.getLong(2));
                tg.setPreSharedKey(cursor.getString(3));
                tg.setPublicKey(cursor.getString(4));
                tg.setScan(cursor.getInt(cursor.getColumnIndex(KEY_IS_SCAN)) == 1);
                int udIdx = cursor.getColumnIndex(KEY_DEVICE_UUID);
                if (udIdx >= 0 && !cursor.isNull(udIdx)) {
                    tg.setDeviceUUID(cursor.getString(udIdx));
                }
                applyTgTypeFromCursor(cursor, tg);
                applyKemPublicKeyFromCursor(cursor, tg);
                talkGroupList.add(tg);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return talkGroupList;
    }

    public List<Talkgroup> getScanListTalkgroups() {
        List<Talkgroup> talkGroupList = new ArrayList<>();
        // Besides the active scope, this also returns scan rows stored under the empty or NULL
        // system id. With an empty active scope this is simply the unscoped rows.
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_IS_SCAN + " = 1 AND (" + KEY_SYSTEM_ID + " = ? OR " + KEY_SYSTEM_ID + " = '' OR " + KEY_SYSTEM_ID + " IS NULL)";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{resolvedSystemId()});
        if (cursor.moveToFirst()) {
            do {
                Talkgroup tg = new Talkgroup();
                tg.setID(cursor.getInt(0));
                tg.setLabel(cursor.getString(1));
                tg.setTimestamp(cursor.getLong(2));
                tg.setPreSharedKey(cursor.getString(3));
                tg.setPublicKey(cursor.getString(4));
                // Every row here passed is_scan = 1, so the flag is set directly.
                tg.setScan(true);
                int udIdx = cursor.getColumnIndex(KEY_DEVICE_UUID);
                if (udIdx >= 0 && !cursor.isNull(udIdx)) {
                    tg.setDeviceUUID(cursor.getString(udIdx));
                }
                applyTgTypeFromCursor(cursor, tg);
                applyKemPublicKeyFromCursor(cursor, tg);
                talkGroupList.add(tg);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return talkGroupList;
    }

    /**
     * Set both {@code publickey} and {@code device_uuid} in a single write and mark the
     * row as a private peer ({@code tg_type = "P"}).
     */
    public int updateTalkgroupPublicKeyAndUUID(int id, String publicKey, String deviceUUID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PUBLICKEY, publicKey);
        // The same value goes into kem_publickey only when it decodes to 1184 bytes. Otherwise
        // kem_publickey keeps its old value.
        if (isMlkem768EncapsulationKeyB64(publicKey)) {
            values.put(KEY_KEM_PUBLICKEY, publicKey);
        }
        if (deviceUUID != null) {
            // A null uuid leaves the stored device_uuid unchanged rather than clearing it.
            values.put(KEY_DEVICE_UUID, deviceUUID);
        }
        // The row is forced to "P" whatever its uuid. Returns the number of rows updated in the
        // active scope, 0 when the id is not there.
        values.put(KEY_TG_TYPE, "P");
        return db.update(TABLE_NAME, values,
                KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?",
                new String[] {String.valueOf(id), resolvedSystemId()});
    }

    /**
     * Stores an ML-KEM-768 encapsulation key, separate from {@code publickey}; any other value is rejected.
     */
    public int updateTalkgroupKemPublicKey(int id, String kemPublicKeyB64) {
        if (kemPublicKeyB64 == null || kemPublicKeyB64.isEmpty()) {
            return 0;
        }
        // A value that fails the 1184-byte check returns 0 without opening the database.
        if (!isMlkem768EncapsulationKeyB64(kemPublicKeyB64)) {
            return 0;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_KEM_PUBLICKEY, kemPublicKeyB64);
        return db.update(TABLE_NAME, values,
                KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?",
                new String[] {String.valueOf(id), resolvedSystemId()});
    }

    public int updateTalkgroup(Talkgroup tg) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LABEL, tg.getLabel());
        values.put(KEY_IS_SCAN, tg.isScan() ? 1 : 0);
        // Only the label and scan flag are written. Keys, uuid, timestamp and tg_type stay as they
        // were.
        return db.update(TABLE_NAME, values, KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?", new String[]{String.valueOf(tg.getID()), resolvedSystemId()});
    }

    public int updateTalkgroupScan(int id, boolean scan) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_IS_SCAN, scan ? 1 : 0);
        // Try update with system_id context first
        String sid = resolvedSystemId();
        int count = db.update(TABLE_NAME, values, KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?", new String[]{String.valueOf(id), sid});
        if (count == 0) {
            // No row in the active system: fall back to an id-only update.
            count = db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        }
        return count;
    }

    public int updateTalkgroupLabel(int id, String label) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LABEL, label);
        return db.update(TABLE_NAME, values, KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?", new String[]{String.valueOf(id), resolvedSystemId()});
    }

    public int updateTalkgroupPublicKey(int id, String publicKey) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PUBLICKEY, publicKey);
        // This follows the same rule as updateTalkgroupPublicKeyAndUUID, but tg_type is left
        // unchanged.
        if (isMlkem768EncapsulationKeyB64(publicKey)) {
            values.put(KEY_KEM_PUBLICKEY, publicKey);
        }
        return db.update(TABLE_NAME, values, KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?", new String[]{String.valueOf(id), resolvedSystemId()});
    }

    public void deleteTalkgroup(Talkgroup tg) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A row with this id under another scope is not deleted.
        db.delete(TABLE_NAME, KEY_ID + " = ? AND " + KEY_SYSTEM_ID + " = ?", new String[]{String.valueOf(tg.getID()), resolvedSystemId()});
        db.close();
    }

    public int getTalkgroupCount() {
        // The count is taken from the cursor's row count, so all matching rows in the active scope
        // are fetched to count them.
        String countQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_SYSTEM_ID + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{resolvedSystemId()});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

}
