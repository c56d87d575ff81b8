package net.jalrimex.ptt.core.android.service;

import android.app.Service;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.AESEncryption;
import net.jalrimex.ptt.core.android.crypto.PttAndroidRsaCrypto;
import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.floor.FloorKeyDeliveryReplayWindow;
import net.jalrimex.ptt.core.floor.FloorKeySocketCoordinator;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.protocol.FloorRequestV2;
import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.core.protocol.VoiceV2Routing;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service implements PttRealtimeForegroundService {
    private static final String TAG = "SocketService";
    private CallLogHandler callLogHandler;
    private TalkgroupHandler talkgroupHandler;
    /** Window in ms during which the active RX route holds off lower-priority and other same-priority routes. */
    private long lastRXMessageThreshold = 2000;
    private long lastRXMessage = 0;

    private static final String GRP_V1_PREFIX = "GRP:v1:";

    /**
     * Keyed by voice peer key.
     */
    private final ConcurrentHashMap<String, SecretKeySpec> groupRxKeyByPeer = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, PublicKey> pubKeyCache = new ConcurrentHashMap<>();

    /**
     * 999 is above every assigned priority (1–3), so any route outranks the idle state.
     */
    private int activeRXPriority = 999;
    /**
     * Holds the route hash id of the active route.
     */
    private int activeRXTGID = -1;
    @Nullable
    private String activeVoiceRouteKey = "";

    /**
     * earlyReturn true means the frame is dropped; decoded may then be null.
     */
    private static final class VoiceV2DecodeResult {
        final boolean earlyReturn;
        @Nullable
        final byte[] decoded;

        VoiceV2DecodeResult(boolean earlyReturn, @Nullable byte[] decoded) {
            this.earlyReturn = earlyReturn;
            this.decoded = decoded;
        }
    }

    private static class PlaybackFrame {
        final byte[] pcm;
        final int encoding;
        PlaybackFrame(byte[] pcm, int encoding) {
            this.pcm = pcm;
            this.encoding = encoding;
        }
    }
    private LinkedBlockingQueue<PlaybackFrame> playbackQueue;
    public static JSONObject buildFloorRequestPayload(PttSocketServiceApplication app, int priority, String originationUUID, String destinationUUID) throws Exception {
        String myDNI = app.getMyDni();
        // A floor request needs this device's 16-character DNI.
        if (myDNI == null || myDNI.length() != 16) {
            throw new IllegalStateException("myDni");
        }
        String targetType = app.getTargetTGType();
        // Group ("G") and broadcast ("B") targets announce a stored group key id instead of a
        // fresh KEM key.
        boolean isGroup = "G".equals(targetType) || "B".equals(targetType);

        String sessionKeyField = "";
        if (isGroup) {
            GroupKeyInventory groupKeyInventory = app.getGroupKeyInventory();
            String keyId = groupKeyInventory.getTxKeyId(app.getTargetTGID());
            if (keyId != null) {
                GroupKeyEntry entry = groupKeyInventory.get(keyId);
                long now = System.currentTimeMillis();
                // An unknown or expired group key leaves the field empty, so the request carries
                // no session key.
                if (entry != null && !entry.isExpired(now)) {
                    sessionKeyField = GRP_V1_PREFIX + keyId;
                }
            }
        } else if (app.getTargetTGKemPublicKeyRawBytes() != null) {
            sessionKeyField = buildPrivateSessionKeyFieldForFloor(app);
        }
        // Empty is normalised to null so that "no key" has one form.
        if (sessionKeyField.length() <= 0) {
            sessionKeyField = null;
        }
        byte[] pqDsaPub = app.getMyDsaPublicKeyRawBytes();
        // Prefers the ML-DSA public key and falls back to the encoded public key.
        String srcPubKeyXB64 = pqDsaPub != null
                ? PttAndroidBase64.encodeNoWrap(pqDsaPub)
                : PttAndroidBase64.encodeNoWrap(app.getMyPublicKey().getEncoded());
        return FloorRequestV2.build(
                myDNI,
                VoiceV2Routing.voiceEnvelopeTgid(app.getTargetPeerDni(), app.getTargetTGID()),
                System.currentTimeMillis(),
                priority,
                originationUUID,
                destinationUUID,
                srcPubKeyXB64,
                sessionKeyField);
    }

    private static String buildPrivateSessionKeyFieldForFloor(PttSocketServiceApplication app) throws Exception {
        // Cleared first, so a failed encapsulation or signature leaves no pending key from an
        // earlier floor request.
        app.clearPendingPrivateTxAes256();
        byte[] theirMlKemPubRaw = app.getTargetTGKemPublicKeyRawBytes();
        if (theirMlKemPubRaw == null) {
            throw new IllegalStateException("No ML-KEM public key for target device");
        }
        PttPQCrypto.KemEncapsulation encap = PttPQCrypto.mlKemEncapsulate(theirMlKemPubRaw);
        // The shared secret stays local as the pending TX key; only the ciphertext is sent.
        app.setPendingPrivateTxAes256(AESEncryption.keySpecFromRawBytes(encap.sharedSecret));
        String kemB64 = PttAndroidBase64.encodeNoWrap(encap.ciphertext);
        // Signing the KEM ciphertext binds it to this device's ML-DSA key.
        byte[] pqDsaSig = PttPQCrypto.mlDsaSign(app.getMyDsaPrivKey(), encap.ciphertext);
        String pqDsaSigB64 = PttAndroidBase64.encodeNoWrap(pqDsaSig);
        // The result has the form "<kemB64>|<sigB64>". '|' is outside the Base64 alphabet, so the
        // split is unambiguous.
        return kemB64 + "|" + pqDsaSigB64;
    }

    /**
     * Floor key deliveries are remembered for 300 000 ms (5 minutes) for duplicate detection.
     */
    private final FloorKeyDeliveryReplayWindow mFloorKeyReplay =
            new FloorKeyDeliveryReplayWindow(300_000L);

    private void handleFloorKeyDelivery(@Nullable JSONObject data, @Nullable PttEmitAck callback) {
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        FloorKeySocketCoordinator.handleFloorKeyDelivery(
                data,
                callback,
                new FloorKeySocketCoordinator.Deps() {
                    @Override
                    public String myDni() {
                        return app.getMyDni();
                    }

                    @Override
                    public boolean isFloorKeyReplayDuplicate(String senderPublicKeyB64, String deliveryId) {
                        return mFloorKeyReplay.isDuplicate(senderPublicKeyB64, deliveryId);
                    }

                    @Override
                    public void recordFloorKeyReplay(String senderPublicKeyB64, String keyDeliveryId) {
                        mFloorKeyReplay.record(senderPublicKeyB64, keyDeliveryId);
                    }

                    @Override
                    public boolean handleSessionKeyV2(String senderPublicKeyB64, String combined, int talkspurt) {
                        return SocketService.this.handleSessionKeyV2(senderPublicKeyB64, combined, talkspurt);
                    }

                    @Override
                    public void logWarning(String message, @Nullable Exception exception) {
                        if (exception == null) {
                            Log.w(TAG, message);
                        } else {
                            Log.w(TAG, message, exception);
                        }
                    }
                });
    }

    private void handleVoiceDataV2(@Nullable JSONObject data, @Nullable String transport) {
        // Incoming voice is ignored while this device transmits or VOX is active.
        if (((PttSocketServiceApplication)getApplication()).getTxStatus() == true ||
                ((PttSocketServiceApplication)getApplication()).getVOXStatus() == true ) {
            Log.d(TAG,"[v2-rx] return: tx/vox active");
            return;
        }
        try {
            VoiceV2RxFrame frame = parseVoiceV2FrameOrReturn(data, transport);
            if (frame == null) {
                return;
            }
            // Identity is verified before the session key is applied, so a key from a rejected
            // seq-0 frame is never installed.
            if (!verifyVoiceV2Seq0TalkspurtIdentityOrReturn(frame)) {
                return;
            }
            applyVoiceV2SessionKeyFromSeq0IfPresent(frame);
            // Route arbitration runs before key checks and decoding, so frames from losing routes
            // are dropped without decrypting.
            if (!applyRxUiStateFromVoiceV2Frame(frame, data)) {
                return;
            }
            if (!voiceV2PrepareGroupKeyAnnounceOrReturn(frame)) {
                return;
            }
            VoiceV2DecodeResult decoded = voiceV2DecodePayloadOrReturn(frame, data, transport);
            if (decoded.earlyReturn) {
                return;
            }
            byte[] payload = decoded.decoded;
            PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
            // Encryption is inferred from the presence of a non-empty IV.
            app.setActiveVoiceRxEncrypted(frame.iv != null && frame.iv.length > 0);
            if (frame.seq == 0) {
                updateActivityFragment();
            }
            enqueueVoiceV2PcmAndStartRx(frame.mf.encoding, frame.seq, payload, app);
        } catch (JSONException e) {
            Log.e(TAG, "handleVoiceDataV2", e);
        }
    }

    @Nullable
    private VoiceV2RxFrame parseVoiceV2FrameOrReturn(@NonNull JSONObject data, @Nullable String transport) throws JSONException {
        VoiceV2Envelope.VoiceV2MediaFields mf = VoiceV2Envelope.parseMediaFields(data);
        if (mf.seq == 0) {
            Log.d("IO_EVENT_VOICE_DATA", "v2 transport=" + transport + " seq=0");
        }
        VoiceV2Routing.ParsedVoiceRoute vr = VoiceV2Routing.parseVoiceRouteFromEnv(data);
        if (vr == null) {
            Log.e(TAG,"[v2-rx] missing or invalid tgid");
            return null;
        }
        String incomingRouteKey = vr.routeKey();
        String voicePeerKey = VoiceV2Routing.voicePeerKeyFromEnv(data);
        String tgType = mf.tgType;
        int src = mf.src;
        int seq = mf.seq;
        if (!mf.hasPayload()) {
            Log.d(TAG,"[v2-rx] return: no payload seq=" + seq);
            return null;
        }
        byte[] payload = PttAndroidBase64.decodeNoWrap(mf.payloadB64);

        String ivB64 = mf.ivB64;
        // An absent IV yields an empty array, which marks the frame as unencrypted.
        byte[] currIV = (ivB64 != null && !ivB64.isEmpty()) ? PttAndroidBase64.decodeNoWrap(ivB64) : new byte[0];
        Log.d(TAG, "[v2-rx] transport=" + transport + " seq=" + seq + " route=" + incomingRouteKey
                + " peerKey=" + voicePeerKey + " iv.len=" + (currIV != null ? currIV.length : 0)
                + " payload.len=" + (payload != null ? payload.length : 0));

        // A peer key is required because key caches and the identity check are keyed by it.
        if (voicePeerKey.isEmpty()) {
            Log.d(TAG,"[v2-rx] return: no srcDni/srcUUID");
            return null;
        }
        String keyField = mf.keyField;
        return new VoiceV2RxFrame(
                data,
                mf,
                vr,
                incomingRouteKey,
                voicePeerKey,
                src,
                seq,
                tgType,
                payload,
                currIV,
                keyField);
    }

    /** @return {@code false} if caller should return from {@link #handleVoiceDataV2}. */
    private boolean verifyVoiceV2Seq0TalkspurtIdentityOrReturn(@NonNull VoiceV2RxFrame frame) {
        VoiceV2Envelope.VoiceV2MediaFields mf = frame.mf;
        int seq = frame.seq;
        String voicePeerKey = frame.voicePeerKey;

        String talk = mf.talkspurtUUID;
        String sig = mf.talkspurtSig;
        String srcRsaPk = mf.srcPubKeyB64;
        // The identity check runs only on seq 0, and only when talkspurt UUID, signature and
        // sender key are all present. Every other frame passes straight through.
        if (seq == 0 && talk != null && sig != null && srcRsaPk != null && !srcRsaPk.isEmpty()) {
            try {
                byte[] derRsa = PttAndroidBase64.decodeNoWrap(srcRsaPk);
                // The parsed RSA key is cached per voice peer key and reused on later seq-0 frames
                // from the same peer.
                PublicKey rsaPub = pubKeyCache.get(voicePeerKey);
                if (rsaPub == null) {
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    rsaPub = kf.generatePublic(new X509EncodedKeySpec(derRsa));
                    pubKeyCache.put(voicePeerKey, rsaPub);
                }
                String dni16 = mf.srcDniDigits;
                // With a valid 16-digit DNI, the key must derive that DNI. Otherwise the peer key
                // itself must match a hash of the key.
                if (dni16.length() == 16 && DniCalculator.isValid(dni16)) {
                    String dni = DniCalculator.deriveFromPublicKey(rsaPub);
                    if (dni == null || !dni.equals(dni16)) {
                        Log.e(TAG, "[PTT-v2] DNI/key mismatch");
                        Log.d(TAG,"[v2-rx] return: DNI mismatch");
                        return false;
                    }
                } else {
                    byte[] rsaDer = rsaPub.getEncoded();
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(rsaDer);
                    StringBuilder sb = new StringBuilder(16);
                    // Builds the expected peer key: the first 8 bytes of SHA-256 over the DER key,
                    // as 16 lowercase hex characters (bytes 0x0a, 0xff give "0aff…"). It is
                    // compared case-insensitively.
                    for (int i = 0; i < 8; i++) {
                        sb.append(String.format("%02x", hash[i] & 0xff));
                    }
                    String expectedPeerKey = sb.toString();
                    if (!expectedPeerKey.equalsIgnoreCase(voicePeerKey)) {
                        Log.e(TAG, "[PTT-v2] UUID/key hash mismatch peerKey=" + voicePeerKey
                                + " expected=" + expectedPeerKey);
                        Log.d(TAG,"[v2-rx] return: UUID mismatch");
                        return false;
                    }
                }
                // The signature covers the talkspurt UUID as UTF-8 bytes.
                Signature sv = PttAndroidRsaCrypto.rsaSha256Signature();
                sv.initVerify(rsaPub);
                sv.update(talk.getBytes(StandardCharsets.UTF_8));
                if (!sv.verify(PttAndroidBase64.decodeNoWrap(sig))) {
                    Log.e(TAG, "[PTT-v2] SIG_FAIL peerKey=" + voicePeerKey + " talkspurt=" + mf.talkspurt);
                    Log.d(TAG,"[v2-rx] return: sig verify fail");
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "[PTT-v2] verify error", e);
                Log.d(TAG,"[v2-rx] return: verify exception");
                return false;
            }
        }
        return true;
    }

    private void applyVoiceV2SessionKeyFromSeq0IfPresent(@NonNull VoiceV2RxFrame frame) throws JSONException {
        VoiceV2Envelope.VoiceV2MediaFields mf = frame.mf;
        int seq = frame.seq;
        String voicePeerKey = frame.voicePeerKey;
        String keyField = frame.keyField;
        if (seq == 0 && keyField != null && !keyField.isEmpty()
                && !keyField.startsWith(GRP_V1_PREFIX)) {
            // A private session key on seq 0 replaces any group RX key held for this peer.
            groupRxKeyByPeer.remove(voicePeerKey);
            // -1 marks a frame without a talkspurt field.
            int ts = mf.hasTalkspurtField ? mf.talkspurt : -1;
            handleSessionKeyV2(voicePeerKey, keyField, ts);
        }
    }

    private boolean applyRxUiStateFromVoiceV2Frame(@NonNull VoiceV2RxFrame frame, @NonNull JSONObject data) {
        VoiceV2Routing.ParsedVoiceRoute vr = frame.vr;
        String incomingRouteKey = frame.incomingRouteKey;
        int seq = frame.seq;
        VoiceV2Envelope.VoiceV2MediaFields mf = frame.mf;
        String voicePeerKey = frame.voicePeerKey;
        String tgType = frame.tgType;
        int src = frame.src;
        PttSocketServiceApplication app = (PttSocketServiceApplication)getApplication();
        String dni = app.getMyDni();
        // Any negative source id is normalised to -1.
        int srcTgid = src >= 0 ? src : -1;
        Log.d(TAG, "[v2-rx] route check: routeGroup=" + vr.routeGroup + " routeDni=" + vr.routeDni
                + " targetTGID=" + app.getTargetTGID() + " targetPeerDni='" + app.getTargetPeerDni()
                + "' scanEnabled=" + app.isScanEnabled() + " myDni=" + dni);
        int mypriority;
        // Priority 1 is voice routed to this device's DNI. Priority 2 is the selected talkgroup or
        // the selected peer. Priority 3 is a scanned talkgroup. A lower number wins.
        if (vr.routeDni != null && vr.routeDni.equals(dni)) {
            mypriority = 1;
        } else if (vr.routeGroup >= 0 && vr.routeGroup == app.getTargetTGID()
                && app.getTargetPeerDni().isEmpty()) {
            mypriority = 2;
        } else if (vr.routeDni != null && vr.routeDni.equals(app.getTargetPeerDni())) {
            mypriority = 2;
        } else if (!app.isScanEnabled()) {
            Log.d(TAG,"[v2-rx] return: not my route/target, scan disabled seq=" + seq + " key=" + incomingRouteKey);
            return false;
        } else {
            Talkgroup tg = vr.routeGroup >= 0 ? talkgroupHandler.getTalkgroup(vr.routeGroup) : null;
            if (tg == null || !tg.isScan()) {
                Log.d(TAG,"[v2-rx] return: tg null or not scan seq=" + seq);
                return false;
            }
            mypriority = 3;
        }
        long now = System.currentTimeMillis();
        int newRouteKey = vr.routeHashId();
        // Inside the 2000 ms window, a lower priority number pre-empts the active route. Any other
        // priority is dropped, and so is a different route at the same priority. Outside the
        // window, the incoming route takes over whatever its priority. Example: P2 active at t=0;
        // a P3 frame at t=1500 is dropped, and one at t=2100 becomes active.
        if (now - lastRXMessage < lastRXMessageThreshold) {
            if (mypriority < activeRXPriority) {
                Log.d(TAG, "Priority Switch (v2): " + activeVoiceRouteKey + " (P" + activeRXPriority + ") -> " + incomingRouteKey + " (P" + mypriority + ")");
                activeRXPriority = mypriority;
                activeRXTGID = newRouteKey;
                activeVoiceRouteKey = incomingRouteKey;
                // Drops PCM still buffered from the pre-empted route so it does not play ahead of
                // the new route.
                if (playbackQueue != null) playbackQueue.clear();

                updateActivityFragment();
            } else if (mypriority != activeRXPriority) {
                Log.d(TAG, "[v2-rx] return: lower priority seq=" + seq + " p=" + mypriority + " activeP=" + activeRXPriority);
                return false;
            } else if (!incomingRouteKey.equals(activeVoiceRouteKey)) {
                Log.d(TAG, "[v2-rx] return: same priority different route seq=" + seq);
                return false;
            }
        } else {
            activeRXPriority = mypriority;
            activeRXTGID = newRouteKey;
            activeVoiceRouteKey = incomingRouteKey;
        }
        // Refreshed on every accepted frame, so a route holds the channel as long as its frames
        // arrive less than 2000 ms apart.
        lastRXMessage = System.currentTimeMillis();
        app.setLastRXMessage(lastRXMessage);
        applyRxDestinationLabels(app, vr, dni, voicePeerKey, mf.srcDniDigits, srcTgid, tgType);
        Log.d(TAG, "[v2-rx] accept seq=" + seq + " route=" + incomingRouteKey + " (lastRXMessage updated)");
        vr.routeHashId();

        // Only the first accepted frame while RX is idle plays the chirp and writes a call log
        // entry.
        if (((PttSocketServiceApplication)getApplication()).getRxStatus() == false) {
            if ( ((PttSocketServiceApplication)getApplication()).getPTTCallChirpEnabled() == true) {
                try {
                    playProfileTone("TONE_PTT_RX_BEGIN", 36, 150);
                    playVibration("TONE_PTT_RX_BEGIN", 150L);
                } catch(Exception e) { Log.d(TAG, "ex:" + e.toString());}
            }
            // Masks to the low 31 bits of the clock, so the id is never negative.
            int id = (int) (System.currentTimeMillis() & 0x7fffffff);
            callLogHandler.addCallLog(buildRxCallLog(
                    id,
                    0,
                    0,
                    ((PttSocketServiceApplication)getApplication()).getRXDestinationTGID(),
                    System.currentTimeMillis() / 1000L,
                    ((PttSocketServiceApplication)getApplication()).getRXDestinationTGType(),
                    data));
        }
        return true;
    }

    /**
     * Clears the remote group key id on seq 0 of group/broadcast voice and requires a usable
     * {@code GRP:v1:} key when the frame announces one.
     */
    private boolean voiceV2PrepareGroupKeyAnnounceOrReturn(@NonNull VoiceV2RxFrame frame) {
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        int seq = frame.seq;
        String tgType = frame.tgType;
        String keyField = frame.keyField;
        String voicePeerKey = frame.voicePeerKey;

        boolean groupOrBroadcastVoice = isGroupOrBroadcastVoice(tgType);
        // At the start of a group or broadcast talkspurt, the remote key id is reset so the
        // previous talkspurt's id does not carry over.
        if (seq == 0 && groupOrBroadcastVoice) {
            app.setRxVoiceRemoteGroupKeyId("");
        }
        boolean hasPayloadKeyField = keyField != null && !keyField.isEmpty();
        // Runs for every frame carrying a GRP:v1: field, not only seq 0.
        if (hasPayloadKeyField && keyField.startsWith(GRP_V1_PREFIX)) {
            if (!handleGroupKeySeq0(voicePeerKey, keyField)) {
                Log.d(TAG,"[v2-rx] return: GRP key missing/expired");
                // Only group and broadcast voice signal encrypted-without-key busy.
                if (groupOrBroadcastVoice) {
                    signalGroupBroadcastEncryptedNoKeyBusy(app);
                }
                return false;
            }
        }
        return true;
    }

}
