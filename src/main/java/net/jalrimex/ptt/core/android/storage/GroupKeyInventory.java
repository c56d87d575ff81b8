package net.jalrimex.ptt.core.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.PttActiveSystemProvider;
import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.crypto.AESEncryption;
import net.jalrimex.ptt.core.android.crypto.PttAndroidRsaCrypto;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;

import org.json.JSONObject;

public class GroupKeyInventory extends SQLiteOpenHelper {

    private static final String TAG = "GroupKeyInventory";
    private static final int DB_VERSION = 1;
    private static final String DB_NAME  = "group_key_inventory.db";

    private static final String T_KEYS = "group_keys";
    private static final String T_TG_PREFS = "tg_key_prefs";

    private static final String COL_KEY_ID         = "key_id";
    private static final String COL_SYSTEM_ID      = "system_id";
    private static final String COL_CREATED_MS     = "created_ms";
    private static final String COL_LAST_ACCESS_MS = "last_access_ms";
    private static final String COL_VALID_UNTIL_MS = "valid_until_ms";
    private static final String COL_PAYLOAD        = "payload";
    private static final String COL_TGID           = "tgid";

    /**
     * Maximum keys per system: when reached, the oldest expired key is evicted first;
     * if none expired, the oldest non-TX key.  If all are TX keys, the insert is rejected.
     */
    private static final int MAX_KEYS = 256;

    /* ── payload encryption magic bytes ─────────────────────────────────── */
    private static final byte[] MAGIC_RSA = { 'P','K','1' };   // RSA-OAEP outer wrap (legacy)
    private static final byte[] MAGIC_KS  = { 'K','S','1' };   // Keystore master-key wrap
    private static final String KS_ALIAS  = "ptt_grpkey_inv_mk"; // AndroidKeyStore alias
    private static final int    GCM_TAG_BITS = 128;

    private final PttActiveSystemProvider       systemProvider;
    private final GroupKeyEncryptionKeyProvider encryptionKeys;
    private final Context                       appContext;

    /* ─────────────────────────────────────────────────────────
     *  Constructor
     * ───────────────────────────────────────────────────────── */

    public GroupKeyInventory(Context context) {
        // Either provider is null when the application object does not implement the interface.
        // Without a system provider, everything goes to the "" system. Without an encryption key
        // provider, only legacy PK1 rows become unreadable.
        this(context, defaultSystemProvider(context), defaultEncryptionKeys(context));
    }

    public GroupKeyInventory(Context context,
                             PttActiveSystemProvider systemProvider,
                             GroupKeyEncryptionKeyProvider encryptionKeys) {
        // The application context is used so the helper does not hold on to a shorter-lived
        // context.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.appContext       = context.getApplicationContext();
        this.systemProvider   = systemProvider;
        this.encryptionKeys   = encryptionKeys;
    }

    private static PttActiveSystemProvider defaultSystemProvider(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof PttActiveSystemProvider) {
            return (PttActiveSystemProvider) app;
        }
        return null;
    }

    private static GroupKeyEncryptionKeyProvider defaultEncryptionKeys(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof GroupKeyEncryptionKeyProvider) {
            return (GroupKeyEncryptionKeyProvider) app;
        }
        return null;
    }

    /* ─────────────────────────────────────────────────────────
     *  SQLiteOpenHelper overrides
     * ───────────────────────────────────────────────────────── */

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createKeys =
            "CREATE TABLE " + T_KEYS + " (" +
            COL_KEY_ID         + " TEXT NOT NULL," +
            COL_SYSTEM_ID      + " TEXT NOT NULL," +
            COL_CREATED_MS     + " INTEGER NOT NULL," +
            COL_LAST_ACCESS_MS + " INTEGER NOT NULL," +
            COL_VALID_UNTIL_MS + " INTEGER NOT NULL DEFAULT 0," +
            COL_PAYLOAD        + " TEXT NOT NULL," +
            "PRIMARY KEY (" + COL_KEY_ID + "," + COL_SYSTEM_ID + ")" +
            ")";
        // The primary key (tgid, system_id) allows one TX key choice per talkgroup per system. A
        // NULL key_id means the talkgroup is explicitly unassigned.
        String createTgPrefs =
            "CREATE TABLE " + T_TG_PREFS + " (" +
            COL_TGID      + " INTEGER NOT NULL," +
            COL_SYSTEM_ID + " TEXT NOT NULL," +
            COL_KEY_ID    + " TEXT," +
            "PRIMARY KEY (" + COL_TGID + "," + COL_SYSTEM_ID + ")" +
            ")";
        db.execSQL(createKeys);
        db.execSQL(createTgPrefs);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Future migrations go here.
    }

    /**
     * A missing provider or a null id maps to "", so all rows written in that state share one
     * system bucket.
     */
    private String resolvedSystemId() {
        if (systemProvider == null) {
            return "";
        }
        String sid = systemProvider.getActiveSystemId();
        return sid != null ? sid : "";
    }

    public synchronized void setActiveSystemId(String id) {
        // No-op: the active system is taken from the system provider.
    }

    /* ═══════════════════════════════════════════════════════════
     *  Public API: keys
     * ═══════════════════════════════════════════════════════════ */

    /**
     * Insert or replace a group key entry.
     *
     * While the DB is at MAX_KEYS, eviction is attempted (oldest-expired first, then
     * oldest non-TX).  If all keys are current TX keys for some talkgroup, the insert
     * is rejected and false is returned.
     *
     * @return true on success; false if the entry is null or the insert is rejected
     *         (all keys are TX keys)
     */
    public synchronized boolean put(GroupKeyEntry entry) throws Exception {
        if (entry == null) return false;
        String sid = resolvedSystemId();
        SQLiteDatabase db = getWritableDatabase();
        try {
            // The cap is counted per system id. Eviction removes one row per pass and the count is
            // re-read, so the loop ends once there are at most 255 rows or nothing can be evicted.
            // A row with the same key id is included in the count, so replacing a key while at 256
            // still evicts one row first.
            int count = countKeys(db, sid);
            while (count >= MAX_KEYS) {
                boolean evicted = evictOne(db, sid);
                if (!evicted) {
                    // All keys are TX keys — reject
                    return false;
                }
                count = countKeys(db, sid);
            }
            long now = System.currentTimeMillis();
            // Payload is always encrypted via keystore.
            byte[] plaintext = entry.toJsonForWire().toString().getBytes(StandardCharsets.UTF_8);
            byte[] encBlob = encryptPayload(plaintext);
            String payload = PttAndroidBase64.encodeNoWrap(encBlob);
            ContentValues cv = new ContentValues();
            // Key ids are stored lowercase, and every lookup lowercases its argument, so matching
            // ignores case.
            cv.put(COL_KEY_ID,         entry.getKeyId().toLowerCase());
            cv.put(COL_SYSTEM_ID,      sid);
            cv.put(COL_CREATED_MS,     entry.getCreatedAtMs());
            cv.put(COL_LAST_ACCESS_MS, now);
            cv.put(COL_VALID_UNTIL_MS, entry.getValidUntilMs());
            cv.put(COL_PAYLOAD,        payload);
            // The primary key is (key_id, system_id), so an entry with the same id on this system
            // replaces the old row, including its created_ms.
            db.insertWithOnConflict(T_KEYS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } finally {
            db.close();
        }
    }

    /**
     * Update an existing entry's payload and validity; returns false if it does not exist.
     */
    public synchronized boolean updateEntry(GroupKeyEntry entry) throws Exception {
        if (entry == null) return false;
        String sid = resolvedSystemId();
        SQLiteDatabase db = getWritableDatabase();
        try {
            long now = System.currentTimeMillis();
            String keyIdHashLower = entry.getKeyId().toLowerCase();
            // 1. Check that the entry exists
            Cursor cur = null;
            // If the row is absent, nothing is written and false is returned. created_ms is left
            // unchanged on update.
            try {
                cur = db.query(T_KEYS, new String[]{COL_KEY_ID}, COL_KEY_ID + "=? AND " + COL_SYSTEM_ID + "=?",
                        new String[]{keyIdHashLower, sid}, null, null, null);
                if (cur == null || !cur.moveToFirst()) return false;
            } finally {
                if (cur != null) cur.close();
            }
            // 2. Overwrite the payload
            // Payload is always encrypted via keystore.
            byte[] plaintext = entry.toJsonForWire().toString().getBytes(StandardCharsets.UTF_8);
            byte[] encBlob = encryptPayload(plaintext);
            String payload = PttAndroidBase64.encodeNoWrap(encBlob);
            ContentValues cv = new ContentValues();
            cv.put(COL_LAST_ACCESS_MS, now);
            cv.put(COL_VALID_UNTIL_MS, entry.getValidUntilMs());
            cv.put(COL_PAYLOAD,        payload);
            int rows = db.update(T_KEYS, cv, COL_KEY_ID + "=? AND " + COL_SYSTEM_ID + "=?", new String[]{keyIdHashLower, sid});
            return rows > 0;
        } finally {
            db.close();
        }
    }

    /**
     * Retrieve a key entry by key_id for the current system.
     * Updates last_access_ms on retrieval.
     */
    public synchronized GroupKeyEntry get(String keyId) {
        if (keyId == null) return null;
        String sid = resolvedSystemId();
        // A writable handle is needed because a successful read also updates last_access_ms. A row
        // that fails to decode is returned as null and its access time is left as it was.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = null;
        try {
            cur = db.query(T_KEYS, new String[]{COL_PAYLOAD, COL_CREATED_MS, COL_VALID_UNTIL_MS},
                    COL_KEY_ID + "=? AND " + COL_SYSTEM_ID + "=?",
                    new String[]{keyId.toLowerCase(), sid}, null, null, null);
            if (cur == null || !cur.moveToFirst()) return null;
            byte[] blob = PttAndroidBase64.decodeNoWrap(cur.getString(0));
            byte[] plaintext = decryptPayload(blob);
            JSONObject obj = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            GroupKeyEntry entry = GroupKeyEntry.fromJsonForWire(obj);
            // Update last_access_ms
            long now = System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            cv.put(COL_LAST_ACCESS_MS, now);
            db.update(T_KEYS, cv, COL_KEY_ID + "=? AND " + COL_SYSTEM_ID + "=?",
                    new String[]{keyId.toLowerCase(), sid});
            return entry;
        } catch (Exception e) {
            Log.e(TAG, "get", e);
            return null;
        } finally {
            if (cur != null) cur.close();
            db.close();
        }
    }

    /**
     * Return all key entries for the current system, ordered by last_access_ms DESC.
     */
    public synchronized List<GroupKeyEntry> getAll() {
        List<GroupKeyEntry> result = new ArrayList<>();
        String sid = resolvedSystemId();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = null;
        try {
            // Rows that fail to decode or decrypt are logged and skipped, so the list can be
            // shorter than the row count. Reading here does not update last_access_ms.
            cur = db.query(T_KEYS, new String[]{COL_PAYLOAD},
                    COL_SYSTEM_ID + "=?", new String[]{sid},
                    null, null, COL_LAST_ACCESS_MS + " DESC");
            if (cur == null) return result;
            while (cur.moveToNext()) {
                try {
                    byte[] blob = PttAndroidBase64.decodeNoWrap(cur.getString(0));
                    byte[] plaintext = decryptPayload(blob);
                    JSONObject obj = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
                    result.add(GroupKeyEntry.fromJsonForWire(obj));
                } catch (Exception e) {
                    Log.e(TAG, "getAll row", e);
                }
            }
        } finally {
            if (cur != null) cur.close();
            db.close();
        }
        return result;
    }

    /**
     * Remove a key entry by key_id for the current system.
     * Also clears any tg_key_prefs rows that reference this key_id.
     */
    public synchronized void remove(String keyId) {
        if (keyId == null) return;
        String sid = resolvedSystemId();
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Clear talkgroup assignments first
            db.delete(T_TG_PREFS,
                    COL_KEY_ID + "=? AND " + COL_SYSTEM_ID + "=?",
                    new String[]{keyId.toLowerCase(), sid});
            db.delete(T_KEYS,
                    COL_KEY_ID + "=? AND " + COL_SYSTEM_ID + "=?",
                    new String[]{keyId.toLowerCase(), sid});
        } finally {
            db.close();
        }
    }

    /* ═══════════════════════════════════════════════════════════
     *  Talkgroup preference API (tg_key_prefs table)
     * ═══════════════════════════════════════════════════════════ */

    /**
     * Return the selected TX key_id for a talkgroup on the current system.
     * Returns null if none assigned (plain / no key).
     */
    public synchronized String getTxKeyId(int tgid) {
        String sid = resolvedSystemId();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = null;
        try {
            cur = db.query(T_TG_PREFS, new String[]{COL_KEY_ID},
                    COL_TGID + "=? AND " + COL_SYSTEM_ID + "=?",
                    new String[]{String.valueOf(tgid), sid}, null, null, null);
            if (cur == null || !cur.moveToFirst()) return null;
            // Returns null both when no row exists and when the row holds a NULL key_id.
            return cur.isNull(0) ? null : cur.getString(0);
        } finally {
            if (cur != null) cur.close();
            db.close();
        }
    }

    /**
     * Set (or clear) the TX key for a talkgroup on the current system.
     * Pass keyId = null to unassign.
     */
    public synchronized void setTxKeyId(int tgid, String keyId) {
        String sid = resolvedSystemId();
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(COL_TGID,       tgid);
            cv.put(COL_SYSTEM_ID,  sid);
            // An empty string is treated like null. The row is kept with a NULL key_id rather than
            // deleted.
            if (keyId == null || keyId.length() == 0) {
                cv.putNull(COL_KEY_ID);
            } else {
                cv.put(COL_KEY_ID, keyId.toLowerCase());
            }
            db.insertWithOnConflict(T_TG_PREFS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    /**
     * Return true if the key is currently used as a TX key for any talkgroup
     * on the current system.
     */
    public synchronized boolean isKeyUsedAsTx(String keyId) {
        if (keyId == null) return false;
        String sid = resolvedSystemId();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = null;
        try {
            // Rows with a NULL key_id never match "=?", so unassigned talkgroups do not count.
            cur = db.query(T_TG_PREFS, new String[]{COL_TGID},
                    COL_KEY_ID + "=? AND " + COL_SYSTEM_ID + "=?",
                    new String[]{keyId.toLowerCase(), sid}, null, null, null);
            return cur != null && cur.getCount() > 0;
        } finally {
            if (cur != null) cur.close();
            db.close();
        }
    }

    /* ═══════════════════════════════════════════════════════════
     *  Private helpers: eviction
     * ═══════════════════════════════════════════════════════════ */

    private int countKeys(SQLiteDatabase db, String sid) {
        Cursor cur = null;
        try {
            cur = db.rawQuery(
                    "SELECT COUNT(*) FROM " + T_KEYS + " WHERE " + COL_SYSTEM_ID + "=?",
                    new String[]{sid});
            // COUNT(*) always returns one row. The fallback to 0 only covers a missing cursor.
            if (cur == null || !cur.moveToFirst()) return 0;
            return cur.getInt(0);
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * Try to evict one key: oldest-expired first; then oldest non-TX key.
     * Returns true if a key was evicted.
     */
    private boolean evictOne(SQLiteDatabase db, String sid) {
        Cursor cur = null;
        try {
            long now = System.currentTimeMillis();
            // 1. Oldest expired key
            cur = db.query(T_KEYS, new String[]{COL_KEY_ID},
                    COL_SYSTEM_ID + "=? AND " + COL_VALID_UNTIL_MS + " > 0 AND " + COL_VALID_UNTIL_MS + " < ?",
                    new String[]{sid, String.valueOf(now)},
                    null, null, COL_CREATED_MS + " ASC", "1");
            if (cur != null && cur.moveToFirst()) {
                String evictKeyId = cur.getString(0);
                deleteKeyRow(db, sid, evictKeyId);
                return true;
            }
            if (cur != null) { cur.close(); cur = null; }
            // 2. Oldest non-TX key
            cur = db.rawQuery(
                "SELECT k." + COL_KEY_ID + " FROM " + T_KEYS + " k " +
                "WHERE k." + COL_SYSTEM_ID + "=? " +
                "AND k." + COL_KEY_ID + " NOT IN (" +
                "SELECT " + COL_KEY_ID + " FROM " + T_TG_PREFS +
                " WHERE " + COL_SYSTEM_ID + "=? AND " + COL_KEY_ID + " IS NOT NULL" +
                ") ORDER BY k." + COL_CREATED_MS + " ASC LIMIT 1",
                new String[]{sid, sid});
            if (cur != null && cur.moveToFirst()) {
                String evictKeyId = cur.getString(0);
                deleteKeyRow(db, sid, evictKeyId);
                return true;
            }
            // All remaining keys are TX keys — cannot evict
            return false;
        } finally {
            if (cur != null) cur.close();
        }
    }

    private void deleteKeyRow(SQLiteDatabase db, String sid, String keyId) {
        // keyId comes straight from a stored row, which is already lowercase, so it is not
        // lowercased again. Talkgroup prefs are deleted first so that no talkgroup keeps pointing
        // at the removed key.
        db.delete(T_TG_PREFS,
                COL_KEY_ID + "=? AND " + COL_SYSTEM_ID + "=?",
                new String[]{keyId, sid});
        db.delete(T_KEYS,
                COL_KEY_ID + "=? AND " + COL_SYSTEM_ID + "=?",
                new String[]{keyId, sid});
    }

    /* ═══════════════════════════════════════════════════════════
     *  Private helpers: payload encryption (Keystore; RSA-OAEP legacy read)
     * ═══════════════════════════════════════════════════════════ */

    /**
     * Encrypt plaintext with the AndroidKeyStore AES-GCM master key.
     * Rows in the legacy RSA-wrapped format remain readable via decryptPayload().
     */
    private byte[] encryptPayload(byte[] plain) throws Exception {
        return encryptWithKeystoreMaster(plain);
    }

    /**
     * The format is chosen by the first three bytes only. A blob under 3 bytes or with any other
     * prefix throws, and get and getAll catch that.
     */
    private byte[] decryptPayload(byte[] blob) throws Exception {
        if (blob.length >= 3 && blob[0] == MAGIC_KS[0] && blob[1] == MAGIC_KS[1] && blob[2] == MAGIC_KS[2]) {
            return decryptWithKeystoreMaster(blob);
        }
        if (blob.length >= 3 && blob[0] == MAGIC_RSA[0] && blob[1] == MAGIC_RSA[1] && blob[2] == MAGIC_RSA[2]) {
            // RSA path — must have encryptionKeys
            return decryptWithRsaWrap(blob);
        }
        throw new IllegalArgumentException("unknown payload format");
    }

    /* ─── Keystore master AES key ─────────────────────────────────────── */

    /**
     * Return the existing Keystore master AES-GCM key, or create it if absent.
     */
    private SecretKey getOrCreateKeystoreMasterKey() throws Exception {
        // load(null) must run before AndroidKeyStore can be queried. The key material stays inside
        // the keystore. If the alias is lost, a new key is generated and existing KS1 rows then
        // fail their GCM check: get returns null and getAll skips them.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KS_ALIAS)) {
            return (SecretKey) ks.getKey(KS_ALIAS, null);
        }
        // Generate new master key
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");

        KeyGenParameterSpec.Builder specBuilder =
            new KeyGenParameterSpec.Builder(KS_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);

        kg.init(specBuilder.build());
        return kg.generateKey();
    }

    /**
     * Output is "KS1" || IV || ciphertext+tag. The IV must be 12 bytes because
     * decryptWithKeystoreMaster reads back exactly 12. For example, a 100-byte JSON payload gives
     * 3 + 12 + 116 = 131 bytes.
     */
    private byte[] encryptWithKeystoreMaster(byte[] plain) throws Exception {
        SecretKey masterKey = getOrCreateKeystoreMasterKey();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore key requires randomized encryption, so the cipher picks the IV.
        c.init(Cipher.ENCRYPT_MODE, masterKey);
        byte[] iv = c.getIV();
        byte[] ciphertext = c.doFinal(plain);

        ByteBuffer buf = ByteBuffer.allocate(MAGIC_KS.length + iv.length + ciphertext.length);
        buf.put(MAGIC_KS);
        buf.put(iv);
        buf.put(ciphertext);
        return buf.array();
    }

    /**
     * Reads the layout written by encryptWithKeystoreMaster: 3-byte magic, 12-byte IV, then
     * ciphertext followed by the 16-byte (128-bit) GCM tag. A blob shorter than 15 bytes fails
     * here with a buffer underflow.
     */
    private byte[] decryptWithKeystoreMaster(byte[] blob) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(blob);
        // skip magic (3)
        byte[] magic = new byte[3];
        buf.get(magic);
        // IV (12)
        byte[] iv = new byte[AESEncryption.GCM_IV_LENGTH];
        buf.get(iv);
        // GCM ciphertext (rest)
        byte[] ciphertext = new byte[buf.remaining()];
        buf.get(ciphertext);

        SecretKey masterKey = getOrCreateKeystoreMasterKey();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, masterKey, new GCMParameterSpec(GCM_TAG_BITS, iv));
        return c.doFinal(ciphertext);
    }

    /* ─── Legacy RSA-OAEP + AES-GCM wrap ─────────────────────────────── */

    /**
     * Encrypt a payload using a per-payload AES-256 key wrapped by the
     * app RSA-OAEP key.
     *
     * Output format:
     *   MAGIC_RSA (3) || IV (12) || RSA-OAEP wrapped AES key length (2) ||
     *   RSA-OAEP wrapped AES key bytes || AES-GCM ciphertext+tag
     */
    private byte[] encryptWithRsaWrap(byte[] plain) throws Exception {
        if (encryptionKeys == null)
            throw new IllegalStateException("GroupKeyEncryptionKeyProvider required for RSA wrap");
        PublicKey pub = encryptionKeys.getMyPublicKey();
        if (pub == null) throw new IllegalStateException("no public key");

        // Per-payload AES-256 key
        byte[] rawAes = new byte[32];
        new SecureRandom().nextBytes(rawAes);
        SecretKeySpec aesKey = new SecretKeySpec(rawAes, "AES");
        byte[] iv = AESEncryption.getIVSecureRandomGCM("AES");
        byte[] encrypted = AESEncryption.encryptGcm256(aesKey, iv, "grpkey-inv".getBytes(StandardCharsets.UTF_8), plain);

        // Wrap AES key with RSA-OAEP
        Cipher rsaCipher = PttAndroidRsaCrypto.rsaOaepCipher();
        rsaCipher.init(Cipher.ENCRYPT_MODE, pub);
        byte[] wrappedAes = rsaCipher.doFinal(rawAes);

        ByteBuffer buf = ByteBuffer.allocate(MAGIC_RSA.length + iv.length + 2 + wrappedAes.length + encrypted.length);
        buf.put(MAGIC_RSA);
        buf.put(iv);
        // Stored as an unsigned 16-bit length, so the wrapped key must be at most 65535 bytes. A
        // 2048-bit RSA key wraps to 256 bytes.
        buf.putShort((short) wrappedAes.length);
        buf.put(wrappedAes);
        buf.put(encrypted);
        return buf.array();
    }

    /**
     * Layout: "PK1" || 12-byte IV || 2-byte unsigned wrapped-key length || wrapped AES key ||
     * AES-GCM output. The length is masked with 0xFFFF so that values above 32767 are not read as
     * negative. The provider is only needed for rows in this format.
     */
    private byte[] decryptWithRsaWrap(byte[] blob) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(blob);
        buf.position(MAGIC_RSA.length); // skip magic

        byte[] iv = new byte[AESEncryption.GCM_IV_LENGTH];
        buf.get(iv);
        int wrappedLen = buf.getShort() & 0xFFFF;
        byte[] wrappedAes = new byte[wrappedLen];
        buf.get(wrappedAes);
        byte[] encrypted = new byte[buf.remaining()];
        buf.get(encrypted);

        if (encryptionKeys == null)
            throw new IllegalStateException("GroupKeyEncryptionKeyProvider required for RSA wrap");

        PrivateKey priv = encryptionKeys.getMyPrivateKey();
        Cipher rsaCipher = PttAndroidRsaCrypto.rsaOaepCipherForKey(priv);
        rsaCipher.init(Cipher.DECRYPT_MODE, priv);
        byte[] rawAes = rsaCipher.doFinal(wrappedAes);

        SecretKeySpec aesKey = new SecretKeySpec(rawAes, "AES");
        // The associated data must be the same "grpkey-inv" bytes used when encrypting, or GCM
        // authentication fails.
        return AESEncryption.decryptGcm256(aesKey, iv, "grpkey-inv".getBytes(StandardCharsets.UTF_8), encrypted);
    }

    /* ─────────────────────────────────────────────────────────
     *  Static helper: key_id calculation
     * ───────────────────────────────────────────────────────── */

    /**
     * Compute the canonical key_id from raw key bytes.
     */
    public static String computeKeyIdForBytes(byte[] keyBytes) throws Exception {
        return GroupKeyEntry.computeKeyId(keyBytes);
    }
}
