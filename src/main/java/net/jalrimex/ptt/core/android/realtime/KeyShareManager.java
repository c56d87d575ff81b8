package net.jalrimex.ptt.core.android.realtime;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.AESEncryption;
import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client side of the ML-DSA + ML-KEM pairwise group-key share flow.
 */
public class KeyShareManager {

    private static final String TAG = "KeyShareManager";

    /** Domain-separated so a key-share blob cannot be replayed as a message blob. */
    private static final String AAD_PREFIX = "ptt-grpkey-v2:";

    /** ML-KEM-768 ciphertext length in bytes. */
    private static final int KEM_CIPHERTEXT_LEN = 1088;

    /** GCM nonce length in bytes (12 bytes). */
    private static final int GCM_IV_LEN = 12;

    /**
     * Both callbacks run synchronously on the thread that called processOffer. A key identical to
     * one already held still reports onAccepted.
     */
    public interface KeyShareCallback {
        /**
         * Called when a key share is successfully accepted (including duplicates).
         *
         * @param senderDni the sender's DNI
         * @param keyId     the key ID of the group key
         */
        void onAccepted(String senderDni, String keyId);

        /**
         * Called when a key share is rejected.
         *
         * @param senderDni the sender's DNI
         * @param reason    a description of the rejection reason
         */
        void onRejected(String senderDni, String reason);
    }

    private final PttRealtimeChannel channel;
    private final PttAndroidIdentitySource pqIdentity;
    private final TalkgroupHandler talkgroupHandler;
    private final GroupKeyInventory inventory;

    /**
     * Creates a {@code KeyShareManager}.
     *
     * @param channel          socket channel for emitting {@code key_share_offer} and {@code key_offer_ack}
     * @param pqIdentity       identity source providing the local ML-DSA and ML-KEM private keys
     * @param talkgroupHandler used to look up the recipient's ML-KEM and the sender's ML-DSA public keys
     * @param inventory        store for persisting received group keys
     */
    public KeyShareManager(
            PttRealtimeChannel channel,
            PttAndroidIdentitySource pqIdentity,
            TalkgroupHandler talkgroupHandler,
            GroupKeyInventory inventory) {
        this.channel = channel;
        this.pqIdentity = pqIdentity;
        this.talkgroupHandler = talkgroupHandler;
        this.inventory = inventory;
    }

    /**
     * Send a key share offer to another user.
     * Runs on a background thread. The callback is invoked with the server's ack arguments,
     * or with an empty JSON object if the offer cannot be sent.
     *
     * @param recipientDni DNI of the recipient
     * @param keyId        key ID of the group key to share
     * @param callback     invoked with the ack args; may be null
     */
    public void sendOffer(final String recipientDni, final String keyId, final PttEmitAck callback) {
        // Each call starts its own thread, so no callback runs on the caller's thread, and offers
        // to different recipients have no ordering.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The recipient DNI must be exactly 16 characters. Every failure before the
                    // emit gives the callback an empty JSONObject.
                    if (recipientDni == null || recipientDni.length() != 16) {
                        if (callback != null) callback.call(new JSONObject());
                        return;
                    }
                    // The recipient must be a known contact with a stored ML-KEM key, so offers
                    // are never sent to unknown devices.
                    Talkgroup recipient = talkgroupHandler.getTalkgroupByDeviceUUID(recipientDni);
                    if (recipient == null || recipient.getKemPublicKey() == null
                            || recipient.getKemPublicKey().isEmpty()) {
                        Log.w(TAG, "sendOffer: no ML-KEM public key for " + recipientDni);
                        if (callback != null) callback.call(new JSONObject());
                        return;
                    }

                    GroupKeyEntry entry = inventory.get(keyId);
                    if (entry == null) {
                        Log.w(TAG, "sendOffer: unknown keyId");
                        if (callback != null) callback.call(new JSONObject());
                        return;
                    }

                    // Encapsulate to recipient's ML-KEM public key
                    byte[] recipientKemPub = PttAndroidBase64.decodeNoWrap(recipient.getKemPublicKey());
                    // processOffer takes the first 1088 bytes as the KEM ciphertext, so the
                    // offsets only line up if the recipient key is ML-KEM-768.
                    PttPQCrypto.KemEncapsulation encap = PttPQCrypto.mlKemEncapsulate(recipientKemPub);

                    // Encrypt with AES-256-GCM keyed by the KEM shared secret
                    byte[] iv = AESEncryption.getIVSecureRandomGCM(null);
                    // keyId is not signed separately. Binding it into the GCM AAD makes decryption
                    // fail if the outer keyId is changed.
                    byte[] aad = (AAD_PREFIX + keyId).getBytes(StandardCharsets.UTF_8);
                    byte[] plaintext = entry.toJsonForWire().toString().getBytes(StandardCharsets.UTF_8);
                    // The KEM shared secret is used directly as the AES-256 key, with no further
                    // derivation.
                    SecretKeySpec aesKey = new SecretKeySpec(encap.sharedSecret, "AES");
                    byte[] ciphertextWithTag = AESEncryption.encryptGcm256(aesKey, iv, aad, plaintext);

                    // blob = ML-KEM-ct || GCM-IV || GCM-ciphertext+tag
                    byte[] blob = concat(encap.ciphertext, iv, ciphertextWithTag);
                    String encryptedBlobB64 = PttAndroidBase64.encodeNoWrap(blob);

                    // Sign blob with our ML-DSA private key
                    byte[] signature = PttPQCrypto.mlDsaSign(pqIdentity.getMyDsaPrivKey(), blob);
                    String signatureB64 = PttAndroidBase64.encodeNoWrap(signature);

                    final JSONObject offer = new JSONObject();
                    offer.put("recipientDni", recipientDni);
                    offer.put("encryptedBlob", encryptedBlobB64);
                    offer.put("signature", signatureB64);
                    offer.put("keyId", keyId);

                    // Without a channel the offer is dropped, and the callback still gets an empty
                    // JSONObject.
                    if (channel != null) {
                        channel.emitWithAck("key_share_offer", new PttEmitAck() {
                            @Override
                            public void call(Object... args) {
                                if (callback != null) {
                                    // The server's ack arguments are forwarded unchanged.
                                    callback.call(args);
                                }
                            }
                        }, offer);
                    } else if (callback != null) {
                        callback.call(new JSONObject());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "sendOffer", e);
                    if (callback != null) {
                        // A throwing callback is swallowed here so the thread ends without
                        // propagating it.
                        try {
                            callback.call(new JSONObject());
                        } catch (Exception ignored) {}
                    }
                }
            }
        }, "key-share-offer");
        t.start();
    }

    /**
     * Process a batch of key-share offers from the server inbox replay.
     * Each offer is passed to {@link #processOffer(JSONObject, KeyShareCallback)} without a callback.
     *
     * @param offers JSON array of key-share offer objects; no-op if null
     */
    public void processInboxBatch(JSONArray offers) {
        if (offers == null) return;
        for (int i = 0; i < offers.length(); i++) {
            // Items are independent: a malformed or failing entry is logged and the remaining
            // items still run.
            try {
                processOffer(offers.getJSONObject(i), null);
            } catch (Exception e) {
                Log.e(TAG, "processInboxBatch item", e);
            }
        }
    }

    /**
     * Process a single incoming key-share offer with no callback.
     *
     * @param offer the key-share offer JSON object from the server
     */
    public void processOffer(JSONObject offer) {
        processOffer(offer, null);
    }

    /**
     * Process a single incoming key-share offer.
     * The sender's ML-DSA public key is looked up via
     * {@code talkgroupHandler.getTalkgroupByDeviceUUID(senderDni)} and the blob signature is verified
     * against it before decryption and storage.
     *
     * @param offer    the key-share offer JSON object from the server
     * @param callback invoked on accept or rejection; may be null
     */
    public void processOffer(JSONObject offer, KeyShareCallback callback) {
        // These are initialised before the try so the catch block can still ack and report. An
        // empty inboxKey makes emitAck a no-op.
        String inboxKey = "";
        String senderDni = "";
        try {
            if (offer == null) return;
            inboxKey = offer.optString("inboxKey", "");
            // Non-digits are stripped before the length check, so a DNI with separators passes if
            // 16 digits remain. A missing field becomes "" and is rejected.
            senderDni = offer.optString("senderDni", "").replaceAll("[^0-9]", "");
            if (senderDni.length() != 16) {
                emitAck(inboxKey, "rejected");
                if (callback != null) callback.onRejected(senderDni, "invalid_sender_dni");
                return;
            }

            // Resolve sender's ML-DSA public key from our talkgroup contacts
            Talkgroup sender = talkgroupHandler.getTalkgroupByDeviceUUID(senderDni);
            // Senders not in local contacts are rejected, because there is no key to verify their
            // signature against.
            if (sender == null || sender.getDsaPublicKey() == null
                    || sender.getDsaPublicKey().isEmpty()) {
                Log.w(TAG, "processOffer: no ML-DSA public key for sender " + senderDni);
                emitAck(inboxKey, "rejected");
                if (callback != null) callback.onRejected(senderDni, "unknown_sender");
                return;
            }

            String encryptedBlobB64 = offer.optString("encryptedBlob", "");
            String signatureB64 = offer.optString("signature", "");
            String keyId = offer.optString("keyId", "");

            if (encryptedBlobB64.isEmpty() || signatureB64.isEmpty() || keyId.isEmpty()) {
                emitAck(inboxKey, "rejected");
                if (callback != null) callback.onRejected(senderDni, "missing_fields");
                return;
            }

            // Verify ML-DSA signature over blob BEFORE any subsequent action.
            // On failure: REJECT loudly regardless of keyId match state.
            byte[] blob = PttAndroidBase64.decodeNoWrap(encryptedBlobB64);
            byte[] signature = PttAndroidBase64.decodeNoWrap(signatureB64);
            byte[] senderDsaPub = PttAndroidBase64.decodeNoWrap(sender.getDsaPublicKey());
            boolean sigValid = PttPQCrypto.mlDsaVerify(senderDsaPub, blob, signature);
            if (!sigValid) {
                Log.e(TAG, "processOffer: ML-DSA signature invalid from " + senderDni);
                emitAck(inboxKey, "rejected");
                if (callback != null) callback.onRejected(senderDni, "bad_signature");
                return;
            }

            // Signature verified. Split blob: kemCiphertext = [0..1088), gcmIv = [1088..1100),
            // gcmCiphertext = [1100..end)
            if (blob.length <= KEM_CIPHERTEXT_LEN + GCM_IV_LEN) {
                emitAck(inboxKey, "rejected");
                if (callback != null) callback.onRejected(senderDni, "blob_too_short");
                return;
            }
            byte[] kemCiphertext = slice(blob, 0, KEM_CIPHERTEXT_LEN);
            byte[] gcmIv = slice(blob, KEM_CIPHERTEXT_LEN, KEM_CIPHERTEXT_LEN + GCM_IV_LEN);
            byte[] gcmBlob = slice(blob, KEM_CIPHERTEXT_LEN + GCM_IV_LEN, blob.length);

            // Decapsulate with our ML-KEM private key
            byte[] sharedSecret = PttPQCrypto.mlKemDecapsulate(pqIdentity.getMyKemPrivKey(), kemCiphertext);

            // Decrypt GCM blob
            byte[] aad = (AAD_PREFIX + keyId).getBytes(StandardCharsets.UTF_8);
            SecretKeySpec aesKey = new SecretKeySpec(sharedSecret, "AES");
            byte[] payloadBytes = AESEncryption.decryptGcm256(aesKey, gcmIv, aad, gcmBlob);
            String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);

            GroupKeyEntry received = GroupKeyEntry.fromJsonForWire(new JSONObject(payloadJson));

            // Guard: decrypted entry keyId must match the outer cleartext keyId
            if (!received.getKeyId().equalsIgnoreCase(keyId)) {
                Log.e(TAG, "processOffer: keyId mismatch");
                emitAck(inboxKey, "rejected");
                if (callback != null) callback.onRejected(senderDni, "keyid_mismatch");
                return;
            }

            // Validate before storing
            GroupKeyEntry existing = inventory.get(received.getKeyId());
            if (existing != null) {
                if (bytesEqual(existing.getKeyBytes(), received.getKeyBytes())) {
                    emitAck(inboxKey, "duplicate");
                    if (callback != null) callback.onAccepted(senderDni, keyId);
                } else {
                    Log.w(TAG, "processOffer: keyId collision");
                    emitAck(inboxKey, "rejected");
                    if (callback != null) callback.onRejected(senderDni, "keyid_collision");
                }
            } else {
                // put may decline to store the entry, and that is reported as rejected.
                boolean stored = inventory.put(received);
                if (stored) {
                    emitAck(inboxKey, "accepted");
                    if (callback != null) callback.onAccepted(senderDni, keyId);
                } else {
                    emitAck(inboxKey, "rejected");
                    if (callback != null) callback.onRejected(senderDni, "inventory_put_failed");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "processOffer", e);
            // emitAck catches its own errors. This guard keeps a throwing callback from escaping
            // processOffer.
            try {
                emitAck(inboxKey, "rejected");
                if (callback != null) callback.onRejected(senderDni, "exception");
            } catch (Exception ignored) {}
        }
    }

    /**
     * Concatenates three byte arrays into one.
     *
     * @param a first array
     * @param b second array
     * @param c third array
     * @return concatenated array of length {@code a.length + b.length + c.length}
     */
    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        // The layout is a, then b at a.length, then c at a.length + b.length. The slices in
        // processOffer depend on it.
        byte[] r = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        System.arraycopy(c, 0, r, a.length + b.length, c.length);
        return r;
    }

    /**
     * Returns a sub-array of {@code src} from {@code from} (inclusive) to {@code to} (exclusive).
     *
     * @param src  source array
     * @param from start index (inclusive)
     * @param to   end index (exclusive)
     * @return new array of length {@code to - from}
     */
    private static byte[] slice(byte[] src, int from, int to) {
        // Callers must keep 0 <= from <= to <= src.length. processOffer checks the blob length
        // before slicing.
        byte[] r = new byte[to - from];
        System.arraycopy(src, from, r, 0, r.length);
        return r;
    }

    /**
     * Performs a constant-time byte-array equality check to prevent timing attacks.
     *
     * @param a first array (may be null)
     * @param b second array (may be null)
     * @return {@code true} if both arrays are non-null, equal length, and identical
     */
    private static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) return false;
        int diff = 0;
        // OR-ing every XOR walks all bytes, with no early exit on the first difference.
        for (int i = 0; i < a.length; i++) diff |= a[i] ^ b[i];
        return diff == 0;
    }

    /**
     * Emits a {@code key_offer_ack} socket event to acknowledge an inbox item.
     *
     * @param inboxKey the server-issued inbox item key
     * @param status   one of {@code "accepted"}, {@code "duplicate"}, or {@code "rejected"}
     */
    private void emitAck(String inboxKey, String status) {
        // Offers without an inboxKey, or handled when there is no channel, get no server ack.
        if (inboxKey == null || inboxKey.isEmpty()) return;
        if (channel == null) return;
        try {
            JSONObject ack = new JSONObject();
            ack.put("inboxKey", inboxKey);
            ack.put("status", status);
            channel.emit("key_offer_ack", ack);
        } catch (Exception e) {
            android.util.Log.e("KeyShareManager", "emitAck", e);
        }
    }
}
