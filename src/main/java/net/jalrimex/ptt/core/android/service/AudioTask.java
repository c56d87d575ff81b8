/*
 * Captures microphone audio on a background AsyncTask thread, encodes each full 320-byte frame
 * with the supplied encoder, optionally encrypts it, and sends it in a voice v2 envelope until the
 * application's TX flag turns false or the socket is found not live. The key is chosen once before
 * recording. An unexpired group key for a G or B target comes first; otherwise a pending private
 * AES key is peeked. A per-frame plan then picks GCM, legacy CBC or plain Base64. The
 * PttSocketServiceApplication holds the shared state the loop reads on every frame: the TX flag,
 * the target, the keys and the talkspurt counters. After the loop the task writes a call log
 * entry, broadcasts a log update and plays an end tone. The finally block releases the recorder
 * and encoder, clears the pending private key and calls onTxEnd.
 */
package net.jalrimex.ptt.core.android.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import io.socket.client.Socket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.audio.PttTonePlayer;
import net.jalrimex.ptt.core.android.crypto.AESEncryption;
import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.service.opus.OpusEncoder;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.android.storage.ProfileManager;
import net.jalrimex.ptt.core.codec.PttAudioEncoder;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.messaging.CallLog;
import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.core.protocol.VoiceV2Routing;
import net.jalrimex.ptt.core.session.PttSocketStalenessChecker;
import net.jalrimex.ptt.core.voice.VoiceTxFrameInputs;
import net.jalrimex.ptt.core.voice.VoiceTxFramePlan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PTT talkspurt: reads PCM in a background thread, emits one encoded frame per voice envelope,
 * and stops transmitting when the socket is no longer live.
 */
public class AudioTask extends AsyncTask<String, Void, String> {
    /**
     * Sent only to this package, and at most once per run, by postTxEncryptionUiRefreshIfNeeded.
     */
    private static final String ACTION_UPDATE_ACTIVITY_FRAGMENT =
            "net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT";

    private String TAG = "AudioTask";
    private Application mApplication;
    /**
     * Released at the end of doInBackground, so each transmission needs a new AudioTask with a
     * fresh encoder.
     */
    private final PttAudioEncoder mAudioEncoder;
    private CallLogHandler callLogHandler;
    private DeviceProfile deviceProfile;
    /**
     * May be null; then frames are emitted straight on the application socket as "voice_data", and
     * onTxStart and onTxEnd are not called.
     */
    private SocketService mSocketService;

    /** True once the encryption-state UI refresh has been broadcast for this talkspurt. */
    private boolean postedTxEncryptionUiRefresh;

    /**
     * Runs without a SocketService and creates an Opus encoder at the encoder class's own sample
     * rate and channel count.
     */
    public AudioTask(Application application) {
        this(application, null, OpusEncoder.create(OpusEncoder.SAMPLE_RATE, OpusEncoder.CHANNELS));
    }

    /**
     * Same as above, but frames go through svc and its TX start and end callbacks run.
     */
    public AudioTask(Application application, SocketService svc) {
        this(application, svc, OpusEncoder.create(OpusEncoder.SAMPLE_RATE, OpusEncoder.CHANNELS));
    }

    /**
     * The application must be a PttSocketServiceApplication, since it is cast to that type here
     * and throughout. The DeviceProfile is initialized for the tone played when TX ends.
     */
    public AudioTask(Application application, SocketService svc, PttAudioEncoder audioEncoder) {
        this.mApplication = application;
        this.mSocketService = svc;
        mAudioEncoder = audioEncoder;
        callLogHandler = new CallLogHandler(mApplication, ((PttSocketServiceApplication) application));

        deviceProfile = new DeviceProfile();
        deviceProfile.init();
    }

    @Override
    protected String doInBackground(String... arg0) {
        // Raises this worker thread to Android's urgent-audio priority before capture begins.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        ConnectivityManager connMgr = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        connMgr.getActiveNetworkInfo();
        // 320 bytes hold 160 16-bit mono samples, which is the unit the loop reads and hands to
        // the encoder.
        byte[] buff = new byte[320];
        short buff16[] = new short[buff.length / 2];
        // The recorder buffer is at least one frame, or the platform minimum if that is larger.
        // For example, a minimum of 1280 gives 1280, while a negative error code from
        // getMinBufferSize still gives 320.
        int minSize = Math.max(buff.length,
                AudioRecord.getMinBufferSize(OpusEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        // The VOICE_COMMUNICATION source is used when a wired headset with a microphone is
        // connected; otherwise the plain MIC source is used.
        int micSource = ((PttSocketServiceApplication) mApplication).isWiredHeadsetWithMicConnected()
                ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                : MediaRecorder.AudioSource.MIC;
        final AudioRecord recorder = new AudioRecord(
                micSource,
                OpusEncoder.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minSize
        );

        // This returns before the try block, so neither onTxEnd nor the pending-private-key clear
        // in the finally block runs for this path; the recorder and encoder are released here.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.d(TAG, "no record working foo");
            recorder.release();
            if (mAudioEncoder != null) {
                mAudioEncoder.release();
            }
            return null;
        }

        try {
            // Reset per run, so the encryption UI refresh can fire once for this talkspurt.
            postedTxEncryptionUiRefresh = false;
            if (null != mSocketService) {
                // Called before any early return below, so the onTxEnd call in finally always
                // pairs with it.
                mSocketService.onTxStart();
            }
            byte[] txPayloadFromEncoder;
            byte[] encryptedBytes;
            int seqNumber = 0;
            byte[] iVBytes;

            // If PTT was released before this task ran, it returns without recording; finally
            // still releases the resources and ends TX on the service.
            if(((PttSocketServiceApplication)mApplication).getTxStatus() == false){
                return null;
            }

            // The encoder is released in the finally block, so one instance serves exactly one
            // talkspurt. A reused encoder is caught here.
            if (mAudioEncoder == null || mAudioEncoder.isReleased()) {
                Log.e(TAG, "Opus encoder init failed");
                return null;
            }

            // Turns on the encoder's discontinuous transmission; a null result from encode is sent
            // as an empty payload below.
            mAudioEncoder.setDtx(true);

            SecretKeySpec keySpecPathKey = null;
            boolean keyEncryption = false;
            String keyId = null;
            // Only target types G and B look up a group key. The TX key id for the target TG must
            // resolve to an entry that has not expired at the current time. Any exception resets
            // all three values, so encryption is never left half set.
            try {
                String tgType = ((PttSocketServiceApplication) mApplication).getTargetTGType();
                if ("G".equals(tgType) || "B".equals(tgType)) {
                    GroupKeyInventory groupKeyInventory = ((PttSocketServiceApplication) mApplication).getGroupKeyInventory();
                    String txKeyId = groupKeyInventory.getTxKeyId(((PttSocketServiceApplication) mApplication).getTargetTGID());
                    if (txKeyId != null) {
                        GroupKeyEntry groupKeyEntry = groupKeyInventory.get(txKeyId);
                        long nowMs = System.currentTimeMillis();
                        if (groupKeyEntry != null && !groupKeyEntry.isExpired(nowMs)) {
                            keyId = txKeyId;
                            keyEncryption = true;
                            keySpecPathKey = AESEncryption.keySpecFromRawBytes(groupKeyEntry.getKeyBytes());
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "group key TX path skipped: " + e.getMessage());
                keySpecPathKey = null;
                keyEncryption = false;
                keyId = null;
            }

            PttSocketServiceApplication app = (PttSocketServiceApplication) mApplication;
            // A group key wins. A pending private AES-256 key is used only when no group key
            // applied; peek leaves it pending, and finally clears it after the talkspurt.
            SecretKeySpec secretKeySpec = keyEncryption ? keySpecPathKey : null;
            if (!keyEncryption) {
                SecretKeySpec pendingPrivate = app.peekPendingPrivateTxAes256();
                if (pendingPrivate != null) {
                    secretKeySpec = pendingPrivate;
                }
            }
            // Cleared first, so an alias from an earlier talkspurt is not shown when this one has
            // no group key or its entry is gone.
            app.setTxVoiceKeyDisplayAlias("");
            if (keyEncryption && keyId != null) {
                GroupKeyEntry floorEntry = app.getGroupKeyInventory().get(keyId);
                if (floorEntry != null) {
                    app.setTxVoiceKeyDisplayAlias(GroupKeyEntry.keyAliasForRadioDisplay(floorEntry));
                }
            }
            // Uses a talkspurt number already reserved (a non-negative value) if there is one, or
            // else allocates the next. Every frame of this run shares it, while seqNumber counts
            // up from 0.
            int talkspurt = app.takePendingFloorTalkspurt();
            if (talkspurt < 0) {
                talkspurt = app.nextTalkspurt();
            }

            recorder.startRecording();
            // Re-read on each pass, so clearing TX status from another thread ends the loop after
            // the current frame.
            while (app.getTxStatus()) {
                // Checked before each read, so TX stops as soon as the socket is missing,
                // disconnected or stale.
                if (shouldAbortTransmitForSocket()) {
                    abortTransmitForDeadSocket("during TX loop");
                    break;
                }
                // Short reads and negative error codes are skipped, so only full 320-byte frames
                // reach the encoder.
                if (recorder.read(buff, 0, buff.length) < buff.length) {
                    continue;
                }
                // Reinterprets the bytes as 160 little-endian shorts, matching Android's 16-bit
                // PCM sample layout.
                ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buff16);
                byte[] encoded = mAudioEncoder.encode(buff16, 0, OpusEncoder.FRAME_SIZE_SAMPLES);
                if (encoded == null) {
                    encoded = new byte[0];
                }
                txPayloadFromEncoder = encoded;

                // encrypt voice
                boolean privateTgPubKeyPresent =
                        ((PttSocketServiceApplication) mApplication).getTargetTGPublicKey() != null;
                VoiceTxFramePlan txPlan = VoiceTxFramePlan.plan(
                        new VoiceTxFrameInputs(
                                seqNumber,
                                keyEncryption,
                                keyId,
                                secretKeySpec != null,
                                false,
                                privateTgPubKeyPresent && !keyEncryption));
                // Ends the talkspurt instead of sending this frame; the stop, the call log entry
                // and the end tone after the loop still run.
                if (txPlan.kind == VoiceTxFramePlan.Kind.ABORT_PRIVATE_NO_FLOOR_KEY) {
                    Log.e(TAG, "private encrypted TX without floor session key");
                    break;
                }
                switch (txPlan.kind) {
                    // The GCM associated data is "tg:" followed by the route suffix for the target
                    // peer and TG. The ciphertext only authenticates for a receiver that rebuilds
                    // the same route string.
                    case GCM256:
                        iVBytes = AESEncryption.getIVSecureRandomGCM("AES");
                        Log.d("IO_EMIT_VOICE_DATA", "secretKeySpec256 iv.length=" + iVBytes.length);
                        encryptedBytes = AESEncryption.encryptGcm256(
                                secretKeySpec,
                                iVBytes,
                                ("tg:" + VoiceV2Routing.voiceAadRouteSuffix(((PttSocketServiceApplication) mApplication).getTargetPeerDni(),
                                        ((PttSocketServiceApplication) mApplication).getTargetTGID()))
                                        .getBytes(StandardCharsets.UTF_8),
                                txPayloadFromEncoder);
                        break;
                    case LEGACY_CBC:
                        iVBytes = AESEncryption.getIVSecureRandom("AES");
                        Log.d("IO_EMIT_VOICE_DATA", "secretKeySpec iv.length=" + iVBytes.length);
                        encryptedBytes = AESEncryption.encrypt(null, iVBytes, txPayloadFromEncoder);
                        break;
                    // Unencrypted frames are Base64-encoded here and encoded again when placed in
                    // the envelope. The empty IV makes the envelope's IV field "".
                    default:
                        iVBytes = new byte[0];
                        encryptedBytes = PttAndroidBase64.encodeDefaultBytes(txPayloadFromEncoder);
                        break;
                }
                // Updated on every frame; the UI broadcast just below fires only on the first.
                app.setActiveVoiceTxEncrypted(txPlan.activeVoiceTxEncrypted);
                app.setTxVoiceEncryptionEvaluated(true);
                postTxEncryptionUiRefreshIfNeeded();


                try {
                    long txTimestampMs = System.currentTimeMillis();
                    // The target type falls back to "G" when unset, and the IV is Base64-encoded
                    // only when non-empty.
                    JSONObject msg = VoiceV2Envelope.build(
                            VoiceV2Routing.voiceEnvelopeTgid(app.getTargetPeerDni(),
                                    app.getTargetTGID()),
                            app.getMyDni(),
                            seqNumber,
                            talkspurt,
                            txTimestampMs,
                            app.getTargetTGType() != null ? app.getTargetTGType() : "G",
                            PttAndroidBase64.encodeNoWrap(encryptedBytes),
                            iVBytes != null && iVBytes.length > 0 ? PttAndroidBase64.encodeNoWrap(iVBytes) : "",
                            txPlan.groupKeyFieldForWire);
                    // A second check just before sending, so nothing is written after the socket
                    // died during encoding or encryption.
                    if (shouldAbortTransmitForSocket()) {
                        abortTransmitForDeadSocket("before voice_data emit");
                        break;
                    }
                    // With a SocketService the service's sendVoiceOrUdp handles delivery; without
                    // one the frame goes out as a socket.io "voice_data" event.
                    if (mSocketService != null) {
                        mSocketService.sendVoiceOrUdp(msg);
                    } else {
                        if (seqNumber == 0) {
                            Log.d("IO_EMIT_VOICE_DATA", "transport=TCP seq=0 (direct socket, no SocketService)");
                        }
                        app.getSocket().emit("voice_data", msg);
                    }
                    Log.d("IO_EMIT_VOICE_DATA", "srcDni=" + app.getMyDni()
                            + " tgid=" + VoiceV2Routing.voiceEnvelopeTgid(app.getTargetPeerDni(),
                            app.getTargetTGID()) + " seq=" + seqNumber
                            + " talkspurt=" + talkspurt + " ts=" + txTimestampMs);
                } catch (JSONException e) {
                    // A failed envelope build drops only this frame; seqNumber still advances, so
                    // receivers see a gap.
                    Log.e(TAG, "v2 envelope build failed: " + e.getMessage());
                }

                // Advances once for every full frame read, whether it was sent or dropped.
                seqNumber = seqNumber + 1;
            }
            // This is reached only when the loop ends or breaks. An exception skips the stop, the
            // call log entry and the end tone; the catch block then ends TX, and the finally block
            // releases the recorder and the encoder.
            recorder.stop();
            ((PttSocketServiceApplication) mApplication).setTxStatus(false);


            // insert Transmit ended in Call Log database
            int callLogId = (int) (System.currentTimeMillis() & 0x7fffffffL);
            // The call log id above is the current time in milliseconds masked to 31 bits, so it
            // is a non-negative int. Private-call DNIs are stored only for type P and only when
            // exactly 16 characters long; any other value stores "".
            String privLocalDni = "";
            String privPeerDni = "";
            if ("P".equals(app.getTargetTGType())) {
                String my = app.getMyDni();
                privLocalDni = (my != null && my.length() == 16) ? my : "";
                String peer = app.getTargetPeerDni();
                privPeerDni = (peer != null && peer.length() == 16) ? peer : "";
            }
            // The timestamp is stored in seconds since the epoch.
            CallLog callLog = new CallLog(callLogId, 1, app.getMyTGID(),
                    app.getTargetTGID(), System.currentTimeMillis() / 1000, app.getTargetTGType(),
                    privLocalDni, privPeerDni);
            callLogHandler.addCallLog(callLog);
            // Sent only to this package, so the activity log screen reloads its entries.
            Intent activityLogUpdated = new Intent(PttRealtimeConstants.ACTION_ACTIVITY_LOG_UPDATED);
            activityLogUpdated.setPackage(mApplication.getPackageName());
            mApplication.sendBroadcast(activityLogUpdated);
            ProfileManager profileManager = ((PttSocketServiceApplication) mApplication).getProfileManager();
            // Plays the TX-end tone through the device profile and the user's profile settings.
            PttTonePlayer.play(deviceProfile, profileManager, "TONE_PTT_TX_END", ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 25);
        } catch (Exception e1) {
            // Any exception in the try block ends TX in the application state; the call log entry
            // and end tone for this run are skipped.
            Log.d("Exception: ", e1.toString());
            ((PttSocketServiceApplication) mApplication).setTxStatus(false);
        } finally {
            // Runs on every path that entered the try block, including the early returns.
            recorder.release();
            if (mAudioEncoder != null) {
                mAudioEncoder.release();
            }
            ((PttSocketServiceApplication) mApplication).clearPendingPrivateTxAes256();
            if (null != mSocketService) {
                mSocketService.onTxEnd();
            }
        }

        return null;
    }


    /**
     * Returns true when there is no socket or it is disconnected. Otherwise it defers to the
     * staleness checker, passing whether network status equals 1, the time of the last inbound
     * traffic, the current time and SOCKET_STALE_MS.
     */
    private boolean shouldAbortTransmitForSocket() {
        PttSocketServiceApplication app = (PttSocketServiceApplication) mApplication;
        Socket socket = app.getSocket();
        if (socket == null || !socket.connected()) {
            return true;
        }
        return PttSocketStalenessChecker.isStaleWhileAuthenticated(
                app.getNetworkStatus() == 1,
                app.getLastSocketInboundWallMs(),
                System.currentTimeMillis(),
                PttRealtimeConstants.SOCKET_STALE_MS);
    }

    /**
     * Clears TX status, so the loop condition fails even though callers also break at once. It
     * then broadcasts ACTION_STOP_CURRENT_TRANSMIT within this package, so other components end
     * their own transmit state.
     */
    private void abortTransmitForDeadSocket(String reason) {
        Log.w(TAG, "Stopping TX (socket not live): " + reason);
        ((PttSocketServiceApplication) mApplication).setTxStatus(false);
        Intent stop = new Intent(PttRealtimeConstants.ACTION_STOP_CURRENT_TRANSMIT);
        stop.setPackage(mApplication.getPackageName());
        mApplication.sendBroadcast(stop);
    }

    /**
     * Sends the refresh only once encryption has been evaluated, and at most once per run, as
     * guarded by postedTxEncryptionUiRefresh.
     */
    private void postTxEncryptionUiRefreshIfNeeded() {
        PttSocketServiceApplication app = (PttSocketServiceApplication) mApplication;
        if (!app.isTxVoiceEncryptionEvaluated() || postedTxEncryptionUiRefresh) {
            return;
        }
        postedTxEncryptionUiRefresh = true;
        Intent refresh = new Intent(ACTION_UPDATE_ACTIVITY_FRAGMENT);
        refresh.setPackage(mApplication.getPackageName());
        mApplication.sendBroadcast(refresh);
    }
}
