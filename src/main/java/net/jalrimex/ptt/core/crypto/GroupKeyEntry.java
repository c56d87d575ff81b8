/*
 * Represents one group key with its derived id, label, creation time and expiry. createNew makes a
 * random key and fromJsonForWire rebuilds one from wire JSON; both go through the private
 * constructor, which checks the length and derives the id. toJsonForWire writes the same fields
 * that fromJsonForWire reads. The id, key bytes and createdAtMs are fixed at construction; only
 * the label and the expiry can change.
 */
package net.jalrimex.ptt.core.crypto;

import java.security.MessageDigest;
import java.security.SecureRandom;

import net.jalrimex.ptt.core.util.Rfc4648Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One AES-256 group key. Its id is the first 8 bytes of SHA-256 over the 32 key bytes, as 16
 * lowercase hex characters, so the same key has the same id on every device.
 *
 * <p>The wire JSON {@code {keyId, key (Base64), label, createdAtMs, validUntilMs}} is both the
 * inventory's stored payload and the plaintext of a key share between devices.
 */
public final class GroupKeyEntry {

    private static final int KEY_LEN = 32;
    private static final int KEY_ID_BYTES = 8;

    /**
     * This is derived from keyBytes once, in the constructor, and is never taken from input.
     */
    private final String keyId;
    private final byte[] keyBytes;
    private String label;
    private final long createdAtMs;
    /** 0 (or less) means no expiry. */
    private long validUntilMs;

    /**
     * Throws for null or for any length other than 32, such as a 16-byte key, before the id is
     * computed.
     */
    private GroupKeyEntry(byte[] keyBytes, String label, long createdAtMs, long validUntilMs) throws Exception {
        if (keyBytes == null || keyBytes.length != KEY_LEN) {
            throw new IllegalArgumentException("group key must be 32 bytes");
        }
        this.keyId = computeKeyId(keyBytes);
        this.keyBytes = keyBytes;
        this.label = label != null ? label : "";
        this.createdAtMs = createdAtMs;
        this.validUntilMs = validUntilMs;
    }

    /** A fresh random key created now. */
    public static GroupKeyEntry createNew(String label, long validUntilMs) throws Exception {
        byte[] key = new byte[KEY_LEN];
        new SecureRandom().nextBytes(key);
        return new GroupKeyEntry(key, label, System.currentTimeMillis(), validUntilMs);
    }

    public static String computeKeyId(byte[] keyBytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyBytes);
        StringBuilder sb = new StringBuilder(KEY_ID_BYTES * 2);
        // Only the first 8 of the 32 digest bytes are used. The mask turns a byte such as -85 into
        // 171, which is written as "ab".
        for (int i = 0; i < KEY_ID_BYTES; i++) {
            sb.append(String.format("%02x", digest[i] & 0xFF));
        }
        return sb.toString();
    }

    public JSONObject toJsonForWire() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("keyId", keyId);
        o.put("key", Rfc4648Base64.encodeToString(keyBytes));
        o.put("label", label);
        o.put("createdAtMs", createdAtMs);
        o.put("validUntilMs", validUntilMs);
        return o;
    }

    /**
     * Throws when the key is not 32 bytes or the keyId does not belong to the key bytes; never
     * returns null.
     */
    public static GroupKeyEntry fromJsonForWire(JSONObject o) throws Exception {
        // A missing key or keyId makes getString throw JSONException; label, createdAtMs and
        // validUntilMs default to "", 0 and 0.
        GroupKeyEntry entry = new GroupKeyEntry(Rfc4648Base64.decode(o.getString("key")),
                o.optString("label", ""), o.optLong("createdAtMs", 0L), o.optLong("validUntilMs", 0L));
        // The comparison ignores case, so an id sent in uppercase hex still matches the lowercase
        // one computed here.
        if (!entry.keyId.equalsIgnoreCase(o.getString("keyId"))) {
            throw new IllegalArgumentException("keyId does not match key bytes");
        }
        return entry;
    }

    /** The label, or the key id when the label is empty. */
    public static String keyAliasForRadioDisplay(GroupKeyEntry entry) {
        // The label is never null, because the constructor and setLabel both replace null with "".
        return entry.label.length() > 0 ? entry.label : entry.keyId;
    }

    public boolean isExpired(long nowMs) {
        // With validUntilMs 5000, a now of 5000 is already expired and 4999 is not; a value of 0
        // never expires.
        return validUntilMs > 0 && nowMs >= validUntilMs;
    }

    public String getKeyId() { return keyId; }

    /**
     * Returns the array the entry holds, which is the one its id was computed from.
     */
    public byte[] getKeyBytes() { return keyBytes; }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label != null ? label : ""; }

    public long getCreatedAtMs() { return createdAtMs; }

    public long getValidUntilMs() { return validUntilMs; }

    public void setValidUntilMs(long validUntilMs) { this.validUntilMs = validUntilMs; }
}
