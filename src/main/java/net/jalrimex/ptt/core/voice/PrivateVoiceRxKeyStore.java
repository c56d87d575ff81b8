/*
 * Keeps per-peer receive-side key state for private voice, keyed by the peer's source UUID string.
 * For each peer it holds the stored session secret as a JSON object, a derived SecretKeySpec, a
 * derivation-in-progress flag, and the talkspurt number the key is bound to. It also holds two
 * queues of frames waiting for a key: raw JSON envelopes, and VoicePendingPrivateFrame entries
 * that carry their transport. applySessionKeyStored installs a new secret and invalidates the
 * derived key and encrypted-frame queue, while clear resets every map at once.
 */
package net.jalrimex.ptt.core.voice;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds private-peer RX session keys, derived AES keys, pending encrypted/plaintext frame queues,
 * and the talkspurt each peer's key is bound to.
 * <p>
 * Not thread-safe beyond the concurrent collections.
 */
public final class PrivateVoiceRxKeyStore {

    /**
     * A plain JSONObject, unlike the other maps, and not final because clear replaces it with a
     * new object.
     */
    private JSONObject secretKeyStore = new JSONObject();
    /**
     * applySessionKeyStored removes a peer's entry here; putSecretKey does not.
     */
    private final ConcurrentHashMap<String, SecretKeySpec> derivedKeyCache256 = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<JSONObject>> pendingEncryptedFramesBySrcUUID =
            new ConcurrentHashMap<>();
    /**
     * getDerivationInProgress returns null for a peer that was never set, which is distinct from
     * false.
     */
    private final ConcurrentHashMap<String, Boolean> keyDerivationInProgressBySrcUUID = new ConcurrentHashMap<>();
    /**
     * An entry is absent until putBoundTalkspurt is called or applySessionKeyStored gets a
     * non-negative talkspurt.
     */
    private final ConcurrentHashMap<String, Integer> rxPrivateKeyBoundTalkspurtByPeer = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<VoicePendingPrivateFrame>>
            pendingPrivateVoiceUntilKeyTalkspurt = new ConcurrentHashMap<>();

    /**
     * Returns null when the peer has no entry or its value is not a JSON object.
     */
    public JSONObject optSecretKey(String srcUUID) {
        return secretKeyStore.optJSONObject(srcUUID);
    }

    /**
     * Replaces only the secret. Any derived key, pending frames and talkspurt binding for the peer
     * are kept.
     */
    public void putSecretKey(String srcUUID, JSONObject secretObj) throws JSONException {
        secretKeyStore.put(srcUUID, secretObj);
    }

    public void removeDerivedKey(String srcUUID) {
        derivedKeyCache256.remove(srcUUID);
    }

    /**
     * Has the same effect as removePendingEncrypted.
     */
    public void removePendingEncryptedQueue(String srcUUID) {
        pendingEncryptedFramesBySrcUUID.remove(srcUUID);
    }

    public void putDerivedKey(String srcUUID, SecretKeySpec secretKey) {
        derivedKeyCache256.put(srcUUID, secretKey);
    }

    public SecretKeySpec getDerivedKey(String srcUUID) {
        return derivedKeyCache256.get(srcUUID);
    }

    public boolean hasDerivedKey(String srcUUID) {
        return derivedKeyCache256.containsKey(srcUUID);
    }

    public Boolean getDerivationInProgress(String srcUUID) {
        return keyDerivationInProgressBySrcUUID.get(srcUUID);
    }

    public void setDerivationInProgress(String srcUUID, boolean inProgress) {
        keyDerivationInProgressBySrcUUID.put(srcUUID, inProgress);
    }

    /**
     * Uses get and then putIfAbsent. If another thread inserted a queue first, that queue is
     * returned, so every caller for a peer gets the one queue held in the map.
     */
    public ConcurrentLinkedQueue<JSONObject> getOrCreatePendingEncrypted(String srcUUID) {
        ConcurrentLinkedQueue<JSONObject> q = pendingEncryptedFramesBySrcUUID.get(srcUUID);
        if (q == null) {
            q = new ConcurrentLinkedQueue<>();
            ConcurrentLinkedQueue<JSONObject> ex = pendingEncryptedFramesBySrcUUID.putIfAbsent(srcUUID, q);
            if (ex != null) {
                return ex;
            }
        }
        return q;
    }

    public ConcurrentLinkedQueue<JSONObject> getPendingEncrypted(String srcUUID) {
        return pendingEncryptedFramesBySrcUUID.get(srcUUID);
    }

    public void removePendingEncrypted(String srcUUID) {
        pendingEncryptedFramesBySrcUUID.remove(srcUUID);
    }

    public Integer getBoundTalkspurt(String srcUUID) {
        return rxPrivateKeyBoundTalkspurtByPeer.get(srcUUID);
    }

    public void putBoundTalkspurt(String srcUUID, int talkspurt) {
        rxPrivateKeyBoundTalkspurtByPeer.put(srcUUID, talkspurt);
    }

    public void removeBoundTalkspurt(String srcUUID) {
        rxPrivateKeyBoundTalkspurtByPeer.remove(srcUUID);
    }

    /**
     * Stores a new session key, drops the derived key and pending encrypted frames for the peer, and
     * binds the key to the given talkspurt when it is non-negative.
     */
    public void applySessionKeyStored(
            String srcUUID,
            JSONObject parsedSecretObj,
            int talkspurt)
            throws JSONException {
        secretKeyStore.put(srcUUID, parsedSecretObj);
        // Both removals happen on every store, so the key derived from the old secret and the
        // encrypted frames queued before this call are discarded.
        derivedKeyCache256.remove(srcUUID);
        pendingEncryptedFramesBySrcUUID.remove(srcUUID);
        // A negative talkspurt stores the key but leaves any earlier binding in place.
        if (talkspurt >= 0) {
            rxPrivateKeyBoundTalkspurtByPeer.put(srcUUID, talkspurt);
        }
    }

    /**
     * Creates the queue the same race-tolerant way as getOrCreatePendingEncrypted.
     * applySessionKeyStored does not drop this queue.
     */
    public ConcurrentLinkedQueue<VoicePendingPrivateFrame> getOrCreatePrivatePendingQueue(String srcUUID) {
        ConcurrentLinkedQueue<VoicePendingPrivateFrame> q = pendingPrivateVoiceUntilKeyTalkspurt.get(srcUUID);
        if (q == null) {
            q = new ConcurrentLinkedQueue<>();
            ConcurrentLinkedQueue<VoicePendingPrivateFrame> ex = pendingPrivateVoiceUntilKeyTalkspurt.putIfAbsent(srcUUID, q);
            if (ex != null) {
                return ex;
            }
        }
        return q;
    }

    public ConcurrentLinkedQueue<VoicePendingPrivateFrame> getPrivatePendingQueue(String srcUUID) {
        return pendingPrivateVoiceUntilKeyTalkspurt.get(srcUUID);
    }

    /**
     * Clears all RX private key state: replaces the secret key store and clears the derived, pending
     * and talkspurt-bound maps.
     */
    public void clear() {
        // The JSON store is swapped for a new object, while the concurrent maps are cleared in
        // place. Queues handed out earlier stay usable but are no longer in any map.
        secretKeyStore = new JSONObject();
        derivedKeyCache256.clear();
        pendingEncryptedFramesBySrcUUID.clear();
        keyDerivationInProgressBySrcUUID.clear();
        rxPrivateKeyBoundTalkspurtByPeer.clear();
        pendingPrivateVoiceUntilKeyTalkspurt.clear();
    }
}
