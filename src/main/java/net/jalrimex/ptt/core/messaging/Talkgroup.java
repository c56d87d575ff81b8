package net.jalrimex.ptt.core.messaging;

import net.jalrimex.ptt.core.util.Rfc4648Base64;

/**
 * A talkgroup row; key fields hold base64 text and setters do not validate them.
 */
public class Talkgroup {
    int _id;
    String _label;

    boolean _isScan = false;
    String _preSharedKey;
    String _publicKey;
    long _timestamp;
    /** Talkgroup row type ({@code G} or {@code T}); defaults to {@code G}. */
    String _tgType = "G";
    /** Device UUID associated with this talkgroup. */
    String _deviceUUID;
    /** DSA (ML-DSA-65) verification key for TG thread signing. */
    String _dsaPublicKey;
    /** KEM (ML-KEM-768) public key for TG thread encryption. */
    String _kemPublicKey;

    public Talkgroup() {
    }

    /**
     * Both keys stay null and _tgType stays "G".
     */
    public Talkgroup(int id, String label, long timestamp) {
        this._id = id;
        this._label = label;
        this._timestamp = timestamp;
        this._preSharedKey = null;
        this._publicKey = null;
    }

    public Talkgroup(int id,  String label, long timestamp, String preSharedKey, String publicKey) {
        this._id = id;
        this._label = label;
        this._timestamp = timestamp;
        this._preSharedKey = preSharedKey;
        this._publicKey = publicKey;
    }

    public int getID(){ return this._id; }
    public void setID(int id){ this._id = id; }

    public String getLabel() { return this._label; }
    public void setLabel(String label) { this._label = label; }

    public String getPreSharedKey() { return this._preSharedKey; }
    public void setPreSharedKey(String preSharedKey) { this._preSharedKey = preSharedKey; }

    public String getPublicKey() { return this._publicKey; }
    public void setPublicKey(String publicKey) { this._publicKey = publicKey; }

    /**
     * Decoded byte lengths that tell which key type a shared _publicKey blob holds.
     */
    private static final int ML_DSA_65_VERIFICATION_KEY_BYTES = 1952;
    private static final int ML_KEM_768_ENCAPSULATION_KEY_BYTES = 1184;

    /**
     * ML-DSA-65 verification key for TG thread signing.
     *
     * <p>Returns the explicitly set DSA key if present; otherwise returns {@code _publicKey}
     * when it decodes to an ML-DSA-65 verification key (1952 bytes), else null.
     */
    public String getDsaPublicKey() {
        // An explicitly set DSA key wins with no length check.
        if (_dsaPublicKey != null && !_dsaPublicKey.isEmpty()) {
            return _dsaPublicKey;
        }
        if (_publicKey == null || _publicKey.isEmpty()) {
            return null;
        }
        // _publicKey may hold either key type, so its decoded length decides.
        byte[] raw = decodeWireBase64KeyBlob(_publicKey);
        if (raw == null) {
            return null;
        }
        // A 1184-byte blob is an ML-KEM-768 key and never serves as the DSA key; any length other
        // than 1952 also yields null.
        if (raw.length == ML_KEM_768_ENCAPSULATION_KEY_BYTES) {
            return null;
        }
        if (raw.length == ML_DSA_65_VERIFICATION_KEY_BYTES) {
            // Returns the stored text unchanged, not a re-encoding of the decoded bytes.
            return _publicKey;
        }
        return null;
    }

    /**
     * Decodes a base64 key blob, falling back to URL-safe unpadded base64 only when
     * standard decoding fails. Returns null for blank input or an empty result.
     */
    private static byte[] decodeWireBase64KeyBlob(String publicKeyB64) {
        if (publicKeyB64 == null) {
            return null;
        }
        // All inner whitespace is removed so line-wrapped base64 still decodes.
        String trimmed = publicKeyB64.trim().replaceAll("\\s+", "");
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            byte[] decoded = Rfc4648Base64.decode(trimmed);
            // An empty standard decode returns null at once without trying the URL-safe form.
            if (decoded.length > 0) {
                return decoded;
            }
            return null;
        } catch (IllegalArgumentException ignored) {
        }
        try {
            // Reached only when standard decoding threw IllegalArgumentException.
            byte[] decoded = Rfc4648Base64.decodeUrlSafeNoPaddingNoWrap(trimmed);
            if (decoded != null && decoded.length > 0) {
                return decoded;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    public void setDsaPublicKey(String dsaPublicKey) { this._dsaPublicKey = dsaPublicKey; }

    public String getKemPublicKey() { return this._kemPublicKey; }
    public void setKemPublicKey(String kemPublicKey) { this._kemPublicKey = kemPublicKey; }

    public long getTimestamp(){ return this._timestamp; }
    public void setTimestamp(long timestamp){ this._timestamp = timestamp; }

    public boolean isScan() {
        return this._isScan;
    }

    public void setScan(boolean isScan) {
        this._isScan = isScan;
    }

    public String getDeviceUUID() {
        return this._deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this._deviceUUID = deviceUUID;
    }

    /** {@code 'G'} or {@code 'T'} — see {@link #_tgType}. */
    public String getTgType() {
        return _tgType != null ? _tgType : "G";
    }

    public void setTgType(String tgType) {
        // Null or empty falls back to "G".
        _tgType = (tgType != null && tgType.length() > 0) ? tgType : "G";
    }
}
