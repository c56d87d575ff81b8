/*
 * Routes one incoming encrypted voice frame to a single outcome: buffer it, drop it, start key
 * derivation, hand it to a GCM decrypt callback, or decrypt it inline with CBC. A 12-byte IV
 * selects the GCM handling; any other IV length uses CBC with a key built from the session key's
 * password and salt. Per-peer state sits in the key store: the bound talkspurt, the derived key, a
 * derivation-in-progress flag, and two pending queues. Only the CBC path returns decoded bytes.
 * Every other path returns an early-return result and acts through the injected side-effect
 * interface.
 */
package net.jalrimex.ptt.core.android.voice;

import android.util.Log;

import java.util.Queue;

import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.crypto.AESEncryption;
import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.core.protocol.VoiceV2Routing;
import net.jalrimex.ptt.core.voice.PrivateVoiceRxKeyStore;
import net.jalrimex.ptt.core.voice.VoicePendingPrivateFrame;
import net.jalrimex.ptt.core.voice.VoiceRxDecryptCiphertextResult;
import net.jalrimex.ptt.core.voice.VoiceRxDecryptRouter;

import org.json.JSONObject;

public final class PttVoiceRxDecryptRouter implements VoiceRxDecryptRouter {

    public static final String DEFAULT_V2_RX_SUBTAG = "v2-rx";

    private final PrivateVoiceRxKeyStore store;
    /**
     * Cap applied to each pending queue on its own; a frame arriving at a full queue is logged and
     * dropped.
     */
    private final int pendingEncryptedFramesCap;
    private final VoiceRxDecryptSideEffects fx;
    private final String logTag;
    /**
     * Bracketed prefix for most log lines via prefixed; the no-session-key error uses a fixed
     * "[v2]" prefix instead.
     */
    private final String v2RxSubtag;

    public PttVoiceRxDecryptRouter(
            PrivateVoiceRxKeyStore store,
            int pendingEncryptedFramesCap,
            VoiceRxDecryptSideEffects fx,
            String logTag,
            String v2RxSubtag) {
        this.store = store;
        this.pendingEncryptedFramesCap = pendingEncryptedFramesCap;
        this.fx = fx;
        this.logTag = logTag != null ? logTag : "PttVoiceRx";
        this.v2RxSubtag = v2RxSubtag != null ? v2RxSubtag : DEFAULT_V2_RX_SUBTAG;
    }

    private String prefixed(String message) {
        return "[" + v2RxSubtag + "] " + message;
    }

    @Override
    public VoiceRxDecryptCiphertextResult decryptCiphertextBranch(
            JSONObject parsed,
            String voiceTransport,
            VoiceV2Envelope.VoiceV2MediaFields media,
            VoiceV2Routing.ParsedVoiceRoute route,
            byte[] ciphertext,
            byte[] iv,
            String keyField,
            String peerId,
            String tgType,
            int seq)
            throws Exception {
        // Private GCM frames are held back until the session key for their talkspurt is bound.
        if (seq >= 1 && !fx.isGroupOrBroadcastVoice(tgType) && iv.length == 12) {
            // The talkspurt gate only covers private traffic with a 12-byte IV from seq 1 upward;
            // seq 0 and group or broadcast frames skip it.
            int laneTs = media.talkspurt;
            Integer bound = store.getBoundTalkspurt(peerId);
            // A lane talkspurt of 0 counts as the bound one: bound 5, lane 0 gives 5 and passes,
            // while bound 5, lane 6 gives 6 and is buffered. With nothing bound, every gated frame
            // is buffered.
            int effectiveTs = (bound != null && laneTs == 0) ? bound : laneTs;
            if (bound == null || effectiveTs != bound) {
                // Clears the peer's derived key on any mismatch, so a key from another talkspurt
                // is not left in place for later frames.
                store.removeDerivedKey(peerId);
                Queue<VoicePendingPrivateFrame> q = store.getOrCreatePrivatePendingQueue(peerId);
                if (q.size() < pendingEncryptedFramesCap) {
                    // Keeps the whole parsed message and its transport so the frame can be
                    // replayed later.
                    q.offer(new VoicePendingPrivateFrame(parsed, voiceTransport));
                    Log.d(
                            logTag,
                            prefixed(
                                    "buffer seq="
                                            + seq
                                            + " peer="
                                            + peerId
                                            + " until session key for talkspurt="
                                            + effectiveTs
                                            + " boundTalkspurt="
                                            + bound));
                } else {
                    Log.w(logTag, prefixed("private pending queue full, drop seq=" + seq));
                }
                return VoiceRxDecryptCiphertextResult.earlyReturn();
            }
        }

        // The password and salt in this object feed only the CBC path; GCM uses the separately
        // derived key.
        JSONObject secretKey = store.optSecretKey(peerId);
        Log.d(
                logTag,
                prefixed(
                        "encrypted path seq="
                                + seq
                                + " peer="
                                + peerId
                                + " secretKey="
                                + (secretKey != null ? "ok" : "null")
                                + " iv.len="
                                + iv.length
                                + " ciphertext.len="
                                + (ciphertext != null ? ciphertext.length : 0)));
        if (secretKey == null) {
            Log.e(
                    logTag,
                    "[v2] encrypted frame from peer="
                            + peerId
                            + " but no session key; dropping.");
            Log.d(logTag, prefixed("return: no session key"));
            // Only group or broadcast GCM frames raise the busy signal; private frames without a
            // key are just dropped.
            if (fx.isGroupOrBroadcastVoice(tgType) && iv.length == 12) {
                fx.signalGroupBroadcastEncryptedNoKeyBusy();
            }
            return VoiceRxDecryptCiphertextResult.earlyReturn();
        }

        if (!store.hasDerivedKey(peerId)) {
            Boolean inProgress = store.getDerivationInProgress(peerId);
            // Boolean.TRUE.equals treats a null flag as not in progress.
            if (Boolean.TRUE.equals(inProgress)) {
                Queue<JSONObject> pending = store.getPendingEncrypted(peerId);
                // If derivation is in progress but no queue exists, the frame is discarded without
                // a log line.
                if (pending != null && pending.size() < pendingEncryptedFramesCap) {
                    pending.offer(parsed);
                    Log.d(
                            logTag,
                            prefixed(
                                    "buffered seq="
                                            + seq
                                            + " peer="
                                            + peerId
                                            + " q.size="
                                            + pending.size()));
                } else if (pending != null) {
                    Log.w(logTag, prefixed("pending queue full, dropping seq=" + seq));
                }
                return VoiceRxDecryptCiphertextResult.earlyReturn();
            }

            // The triggering frame is queued first so it is not lost, and this offer skips the cap
            // check.
            Queue<JSONObject> pending = store.getOrCreatePendingEncrypted(peerId);
            pending.offer(parsed);
            // Setting the flag before scheduling sends frames that arrive during derivation to the
            // buffering branch above instead of scheduling again.
            store.setDerivationInProgress(peerId, true);
            fx.scheduleV2KeyDerivation(peerId);
            Log.d(logTag, prefixed("key derivation started in background for peer=" + peerId));
            return VoiceRxDecryptCiphertextResult.earlyReturn();
        }

        String password = secretKey.optString("password", "");
        String salt = secretKey.optString("salt", "");
        byte[] decoded;
        // CBC frames also pass the derived-key check above, so they too wait for derivation before
        // decrypting here.
        if (iv.length == 12) {
            SecretKeySpec derivedKey = store.getDerivedKey(peerId);
            // The GCM frame is handed off whole and playback started after, so no bytes come back
            // for GCM.
            fx.decryptAndEnqueueOneGcmFrame(parsed, derivedKey);
            fx.ensureRxPlaybackStarted();
            return VoiceRxDecryptCiphertextResult.earlyReturn();
        } else {
            Log.d(logTag, prefixed("CBC decrypt seq=" + seq + " iv.len=" + iv.length));
            // The CBC key is rebuilt from password and salt for each frame.
            SecretKeySpec spec = AESEncryption.generateSecretKeySpec(password, salt);
            decoded = AESEncryption.decrypt(spec, iv, ciphertext);
            Log.d(logTag, prefixed("CBC decrypt ok seq=" + seq + " decoded.len=" + (decoded != null ? decoded.length : 0)));
        }
        // decoded may be null, as the log line above allows.
        return VoiceRxDecryptCiphertextResult.decoded(decoded);
    }
}
