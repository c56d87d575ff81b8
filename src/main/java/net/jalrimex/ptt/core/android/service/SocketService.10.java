package net.jalrimex.ptt.core.android.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.security.PublicKey;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.MessageCrypto;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.storage.MessageDatabaseHandler;
import net.jalrimex.ptt.core.messaging.DirectMessage;
import net.jalrimex.ptt.core.messaging.EncryptedMessageBundle;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import org.json.JSONObject;

public class SocketService extends Service implements PttRealtimeForegroundService {

    private static final String TAG = "SocketService";

    private PttRealtimeChannel mRealtimeChannel;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private Object mAudioFocusRequest;

    private MessageDatabaseHandler mMessageDatabaseHandler;
    private NotificationHandler notificationHandler;
    private TalkgroupHandler talkgroupHandler;

    private AudioManager audioManager;

    private final Handler mMsgReminderHandler = new Handler(Looper.getMainLooper());
    private int mAlertReminderStep = 0;
    private final Runnable mDmReminderRunnable = new Runnable() {
        @Override
        public void run() {
            // The reminder beeps only if non-alert unread messages remain when it fires. It does
            // not reschedule itself.
            if (textMessageHandler != null && textMessageHandler.getUnreadNonAlertCount() > 0) {
                playDmBeeps(true);
            }
        }
    };

    /**
     * The counter is atomic because it is raised on the work queue and lowered from ack handlers
     * and error paths.
     */
    private final AtomicInteger mPendingEmitAcks = new AtomicInteger(0);

    private int mAudioEventRefCount = 0;
    private final Object mAudioEventLock = new Object();

    // ─── Inbound alert handling ───────────────────────────────────────────────

    private void handleInboundAlert(String fromDni, String msgid, long ts, String rawP) {
        try {
            DirectMessage dm = new DirectMessage();
            // Direction 0 marks received rows and 1 marks sent rows, in every handler here.
            dm.setDirection(0);  // received
            dm.setMessage("");
            dm.setIV("");
            // Timestamps are whole seconds. A missing or non-positive ts falls back to local time,
            // for example 5_250 ms becomes 5.
            dm.setTimestamp(ts > 0 ? ts : System.currentTimeMillis() / 1000L);
            dm.setPeerAddress(fromDni);
            // The peer id comes from the DNI's hashCode, so every message kind from the same DNI
            // maps to the same peer. A null fromDni throws here, the catch logs it, and nothing is
            // stored.
            dm.setPeer(Math.abs(fromDni.hashCode()));
            dm.setReadIndicator(0);  // unread
            dm.setMsgType("alert");
            dm.setMsgPriority(10);
            dm.setMsgid(msgid);
            dm.setKeyEnvelope("");
            dm.setDeliveryStatus(0);
            mMessageDatabaseHandler.insertDirectMessage(dm);
            Intent bcast = new Intent("sdm_new_message");
            bcast.putExtra("peerDni", fromDni);
            bcast.putExtra("msgid", msgid);
            sendSdmUiBroadcast(bcast);
            // Beeps and reminder timers run on the main looper. The pending alert reminder is
            // removed before the new one is posted, so only one is ever queued. Each new alert
            // resets the step to 0 and restarts the 60 s countdown.
            mMsgReminderHandler.post(new Runnable() {
                @Override public void run() {
                    playAlertBeeps();
                    mMsgReminderHandler.removeCallbacks(mAlertReminderRunnable);
                    mAlertReminderStep = 0;
                    mMsgReminderHandler.postDelayed(mAlertReminderRunnable, 60_000);
                    updateActivityFragment();
                }
            });
            // The notification is skipped only when this sender's thread is the active DM thread.
            // The row, broadcast and beeps still happen.
            if (!fromDni.equals(((PttSocketServiceApplication) getApplication()).getActiveDmThreadDni())) {
                notificationHandler.postAlertNotification(this, fromDni, msgid);
            }
            Log.d(TAG, "handleInboundAlert: from=" + fromDni + " msgid=" + msgid);
        } catch (Exception e) {
            Log.e(TAG, "handleInboundAlert error", e);
        }
    }

    private void handleInboundPlaintext(String fromDni, String msgid, long ts, String text, String toUser) {
        try {
            // A msgid already stored for this toUser returns here, before the insert, broadcast,
            // beeps and notification, so a redelivered plaintext is handled only once; toUser is
            // used for nothing else in this method.
            if (mMessageDatabaseHandler.msgidExists(msgid, toUser)) return;
            DirectMessage dm = new DirectMessage();
            dm.setDirection(0);  // received
            dm.setMessage(text);
            dm.setIV("");
            dm.setTimestamp(ts > 0 ? ts : System.currentTimeMillis() / 1000L);
            dm.setPeerAddress(fromDni);
            dm.setPeer(Math.abs(fromDni.hashCode()));
            dm.setReadIndicator(0);  // unread
            dm.setMsgType("plaintext");
            dm.setMsgPriority(0);
            dm.setMsgid(msgid);
            dm.setKeyEnvelope("");
            dm.setDeliveryStatus(0);
            mMessageDatabaseHandler.insertDirectMessage(dm);
            Intent bcast = new Intent("sdm_new_message");
            bcast.putExtra("peerDni", fromDni);
            bcast.putExtra("msgid", msgid);
            sendSdmUiBroadcast(bcast);
            // Each new plaintext cancels the pending DM reminder and restarts it at 300_000 ms,
            // which is 5 minutes after the most recent message.
            mMsgReminderHandler.post(new Runnable() {
                @Override public void run() {
                    playDmBeeps();
                    mMsgReminderHandler.removeCallbacks(mDmReminderRunnable);
                    mMsgReminderHandler.postDelayed(mDmReminderRunnable, 300_000);
                    updateActivityFragment();
                }
            });
            if (!fromDni.equals(((PttSocketServiceApplication) getApplication()).getActiveDmThreadDni())) {
                notificationHandler.postDmNotification(this, fromDni, msgid);
            }
            Log.d(TAG, "handleInboundPlaintext: from=" + fromDni + " msgid=" + msgid);
        } catch (Exception e) {
            Log.e(TAG, "handleInboundPlaintext error", e);
        }
    }

    /**
     * Inbound key_request: store it as an unread message and notify the UI.
     */
    private void handleInboundKeyRequest(String fromDni, String msgid, long ts, String msg, String toUser) {
        try {
            DirectMessage dm = new DirectMessage();
            dm.setDirection(0);
            // A null request body is stored as "".
            dm.setMessage(msg != null ? msg : "");
            dm.setIV("");
            dm.setTimestamp(ts > 0 ? ts : System.currentTimeMillis() / 1000L);
            dm.setPeerAddress(fromDni);
            dm.setPeer(Math.abs(fromDni.hashCode()));
            dm.setReadIndicator(0);
            dm.setMsgType("key_request");
            dm.setMsgPriority(0);
            dm.setMsgid(msgid);
            dm.setKeyEnvelope("");
            dm.setDeliveryStatus(0);
            mMessageDatabaseHandler.insertDirectMessage(dm);
            Intent bcast = new Intent("sdm_new_message");
            bcast.putExtra("peerDni", fromDni);
            bcast.putExtra("msgid", msgid);
            sendSdmUiBroadcast(bcast);
            Log.d(TAG, "handleInboundKeyRequest: from=" + fromDni + " msgid=" + msgid);
        } catch (Exception e) {
            Log.e(TAG, "handleInboundKeyRequest error", e);
        }
    }

    /**
     * Inbound key delivery: store it under a fresh local msgid and notify the UI.
     */
    private void onKeyDeliveryReceived(String fromDni, String keyId, String extra) {
        try {
            // A key delivery carries no msgid, so each one gets a new UUID and local receive time.
            // Repeated deliveries are each stored, unlike deduplicated plaintexts.
            String msgid = UUID.randomUUID().toString();
            DirectMessage dm = new DirectMessage();
            dm.setDirection(0);
            dm.setMessage(keyId != null ? keyId : "");
            dm.setIV("");
            dm.setTimestamp(System.currentTimeMillis() / 1000L);
            dm.setPeerAddress(fromDni);
            dm.setPeer(Math.abs(fromDni.hashCode()));
            dm.setReadIndicator(0);
            dm.setMsgType("key_delivery");
            dm.setMsgPriority(0);
            dm.setMsgid(msgid);
            dm.setKeyEnvelope("");
            // Key deliveries are stored with status 1, while other inbound rows use 0.
            dm.setDeliveryStatus(1);
            mMessageDatabaseHandler.insertDirectMessage(dm);
            Intent bcast = new Intent("sdm_new_message");
            bcast.putExtra("peerDni", fromDni);
            bcast.putExtra("msgid", msgid);
            sendSdmUiBroadcast(bcast);
            Log.d(TAG, "onKeyDeliveryReceived: from=" + fromDni + " keyId=" + keyId);
        } catch (Exception e) {
            Log.e(TAG, "onKeyDeliveryReceived error", e);
        }
    }

    /** Returns the application's active system id, or an empty string if none. */
    private String resolveActiveSystemId() {
        // Callers always get a non-null id.
        String activeSystemId = ((PttSocketServiceApplication) getApplication()).getActiveSystemId();
        if (activeSystemId != null) {
            return activeSystemId;
        }
        return "";
    }

    // ─── Outgoing message senders ────────────────────────────────────────────

    @Override
    public void sendDm(String toDni, String plaintext) {
        // Sending runs on the group-key work queue, and so does the ack handler below. The status
        // update therefore runs after this task has inserted the row.
        scheduleGroupKeyWork(new Runnable() {
            @Override
            public void run() {
                try {
                    PttSocketServiceApplication app =
                            (PttSocketServiceApplication) getApplication();

                    // ── 1. Resolve recipient public key and encrypt ──────────────
                    Talkgroup recip = talkgroupHandler.getTalkgroupByDeviceUUID(toDni);
                    String pubKeyB64 = (recip != null && recip.getPublicKey() != null)
                            ? recip.getPublicKey() : "";

                    // Look for an ML-KEM-768 public key (1184 bytes): prefer kemPublicKey,
                    // fall back to publicKey.
                    byte[] pqPublicBytes = (recip != null && recip.getKemPublicKey() != null && !recip.getKemPublicKey().isEmpty())
                            ? decodeBase64Safe(recip.getKemPublicKey()) : null;
                    // kemPublicKey is used only if it decodes to exactly 1184 bytes. Otherwise
                    // publicKey is tried, and it too is dropped unless it is 1184 bytes. A
                    // recipient with neither therefore takes the classical branch.
                    if (pqPublicBytes == null || pqPublicBytes.length != 1184) {
                        pqPublicBytes = decodeBase64Safe(pubKeyB64);
                        if (pqPublicBytes != null && pqPublicBytes.length != 1184) {
                            pqPublicBytes = null;
                        }
                    }

                    EncryptedMessageBundle bundle;
                    int msgVersion;

                    if (pqPublicBytes != null && pqPublicBytes.length == 1184) {
                        // PQ path: recipient advertised ML-KEM-768 key (1184-byte public key)
                        if (app.getMyDsaPrivKey() == null || app.getMyPrivateKey() == null
                                || app.getMyPublicKey() == null) {
                            Log.w(TAG, "sendDm: PQ recipient but local RSA or ML-DSA keys missing, aborting");
                            return;
                        }
                        try {
                            bundle = MessageCrypto.encryptForPqKemRecipient(
                                    plaintext,
                                    app.getMyDni(), toDni,
                                    pqPublicBytes,
                                    app.getMyPrivateKey(),
                                    app.getMyPublicKey(),
                                    app.getMyDsaPrivKey());
                            // msgVersion goes out as "v" and also decides which srcPubKey is sent.
                            msgVersion = 2;
                        } catch (Exception pqErr) {
                            Log.w(TAG, "sendDm: PQ encrypt failed", pqErr);
                            return;
                        }
                    } else {
                        // Classical path: encrypt with the recipient's public key
                        PublicKey recipPubKey = getPublicKeyFromBase64(pubKeyB64);
                        try {
                            bundle = MessageCrypto.encrypt(
                                    plaintext,
                                    app.getMyDni(), toDni,
                                    recipPubKey,
                                    app.getMyPrivateKey(),
                                    app.getMyPublicKey());
                        } catch (Exception e) {
                            Log.w(TAG, "sendDm: encrypt failed", e);
                            return;
                        }
                        // A null bundle aborts here, before anything is stored or emitted.
                        if (bundle == null) {
                            Log.w(TAG, "sendDm: encrypt returned null (no recipient key), aborting");
                            return;
                        }
                        msgVersion = 1;
                    }

                    // One msgid ties together the payload, the local row and the ack update. It is
                    // final so the ack callback can capture it.
                    final String msgid = UUID.randomUUID().toString();
                    long nowSec = System.currentTimeMillis() / 1000L;

                    // ── 2. Build socket payload ──────────────────────────────────────
                    JSONObject payload = new JSONObject();
                    payload.put("to", toDni);
                    payload.put("from", app.getMyDni());
                    payload.put("msgid", msgid);
                    payload.put("ts", nowSec);
                    payload.put("payload", bundle.ciphertextB64);
                    payload.put("iv", bundle.nonceB64);
                    payload.put("key", bundle.keyEnvelope);
                    if (msgVersion == 2) {
                        // v2 sends the raw ML-DSA public key bytes, or an empty string when none
                        // are available. v1 sends the encoded form of the local public key.
                        byte[] myMlDsaPubKeyBytes = app.getMyDsaPublicKeyRawBytes();
                        payload.put("srcPubKey", myMlDsaPubKeyBytes != null
                                ? PttAndroidBase64.encodeNoWrap(myMlDsaPubKeyBytes)
                                : "");
                    } else {
                        payload.put("srcPubKey", PttAndroidBase64.encodeNoWrap(app.getMyPublicKey().getEncoded()));
                    }
                    payload.put("v", msgVersion);

                    // ── 3. Store in local DB — sending state until server acks ──
                    DirectMessage dmEntry = new DirectMessage();
                    dmEntry.setDirection(1);
                    // The local row holds the ciphertext and nonce, not the plaintext. The self
                    // key envelope is stored with it, or "" when the bundle has none.
                    dmEntry.setMessage(bundle.ciphertextB64);
                    dmEntry.setIV(bundle.nonceB64);
                    dmEntry.setTimestamp(System.currentTimeMillis() / 1000L);
                    dmEntry.setPeerAddress(toDni);
                    dmEntry.setPeer(Math.abs(toDni.hashCode()));
                    dmEntry.setReadIndicator(1);  // outgoing always "read"
                    dmEntry.setMsgType("dm");
                    dmEntry.setMsgPriority(0);
                    dmEntry.setMsgid(msgid);
                    dmEntry.setKeyEnvelope(bundle.selfKeyEnvelope != null ? bundle.selfKeyEnvelope : "");
                    // Status stays 0 until a successful ack sets it to 1 by msgid.
                    dmEntry.setDeliveryStatus(0);  // 0 = sending
                    mMessageDatabaseHandler.insertDirectMessage(dmEntry);

                    // Notify UI: message stored, still sending
                    Intent insertBcast = new Intent("sdm_new_message");
                    insertBcast.putExtra("peerDni", toDni);
                    sendSdmUiBroadcast(insertBcast);

                    Log.d(TAG, "sendDm: emit msgid=" + msgid + " to=" + toDni);

                    // The counter goes up before the emit, and each path takes it down exactly
                    // once: in the ack handler's finally, or in the catch below if emitWithAck
                    // throws. If no ack ever arrives, the count stays raised.
                    mPendingEmitAcks.incrementAndGet();
                    // ── 4. Emit with ack — transition to failed on rejection ──────
                    try {
                        mRealtimeChannel.emitWithAck("dm", new PttEmitAck() {
                            @Override public void call(Object... ackArgs) {
                                // Handle the ack on the same work queue as the send.
                                scheduleGroupKeyWork(new Runnable() {
                                    @Override public void run() {
                                        try {
                                            // An empty or null ack leaves the row at status 0. The
                                            // return still passes through the finally, so the
                                            // pending count is released.
                                            if (ackArgs == null || ackArgs.length < 1 || ackArgs[0] == null)
                                                return;
                                            // The ack may arrive as a JSONObject or as text. Text
                                            // is parsed here, and text that does not parse ends in
                                            // the catch with the row left at status 0.
                                            JSONObject res = ackArgs[0] instanceof JSONObject
                                                    ? (JSONObject) ackArgs[0]
                                                    : new JSONObject(ackArgs[0].toString());
                                            boolean ok = res.optBoolean("ok", false);
                                            int code = res.optInt("code", 0);
                                            // Only ok=true together with code 200 counts as
                                            // delivered. ok=true with any other code, or a missing
                                            // ok, goes to the failure broadcast.
                                            if (ok && code == 200) {
                                                String relay = res.optString("relay", "");
                                                mMessageDatabaseHandler.updateDeliveryStatus(msgid, 1);
                                                Intent upd = new Intent("sdm_delivery_update");
                                                upd.putExtra("msgid", msgid);
                                                upd.putExtra("status", 1);
                                                sendSdmUiBroadcast(upd);
                                                Log.d(TAG, "sendDm: server ack msgid=" + msgid
                                                        + " relay=" + relay + " status=1");
                                            } else {
                                                // The numeric code is sent as its text, so 403
                                                // becomes "403". A missing code is reported as
                                                // "UNKNOWN".
                                                String errStr = res.optString("code", "");
                                                if (errStr == null || errStr.length() == 0)
                                                    errStr = "UNKNOWN";
                                                Log.w(TAG, "sendDm: server rejected msgid=" + msgid
                                                        + " code=" + errStr);
                                                broadcastDmSendFailed(msgid, toDni, errStr);
                                            }
                                        } catch (Exception e) {
                                            Log.w(TAG, "sendDm ack callback error", e);
                                        } finally {
                                            decrementPendingAcks();
                                        }
                                    }
                                });
                            }
                        }, payload);
                    } catch (Exception ackSetupEx) {
                        Log.e(TAG, "sendDm emitWithAck failed", ackSetupEx);
                        decrementPendingAcks();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "sendDm failed", e);
                }
            }
        });
    }

    // ─── ALERT SEND ──────────────────────────────────────────────────────────

    /**
     * Send a zero-payload alert to {@code toDni}.
     */
    @Override
    public void sendAlert(String toDni) {
        scheduleGroupKeyWork(new Runnable() {
            @Override
            public void run() {
                try {
                    String fromDni = ((PttSocketServiceApplication) getApplication()).getMyDni();
                    // Both DNIs are checked before any row is written, so a rejected alert leaves
                    // nothing in the DB.
                    if (fromDni == null || fromDni.isEmpty()) {
                        Log.w(TAG, "sendAlert: myDni not available");
                        return;
                    }
                    if (toDni == null || toDni.isEmpty()) {
                        Log.w(TAG, "sendAlert: recipientDni is empty");
                        return;
                    }

                    final String msgid = UUID.randomUUID().toString();
                    long nowSec = System.currentTimeMillis() / 1000L;

                    // The alert carries no ciphertext, IV or key, only msgtype "alert" and v 1.
                    // The array is passed as the emit arguments, so the payload is the single
                    // argument.
                    Object[] emitArgs = new Object[1];
                    JSONObject payload = new JSONObject();
                    emitArgs[0] = payload;
                    payload.put("to", toDni);
                    payload.put("from", fromDni);
                    payload.put("msgid", msgid);
                    payload.put("ts", nowSec);
                    payload.put("msgtype", "alert");
                    payload.put("v", 1);

                    DirectMessage alertEntry = new DirectMessage();
                    alertEntry.setDirection(1);
                    alertEntry.setMessage("");
                    alertEntry.setIV("");
                    // The row reuses nowSec, so its time matches the emitted ts.
                    alertEntry.setTimestamp(nowSec);
                    alertEntry.setPeerAddress(toDni);
                    alertEntry.setPeer(Math.abs(toDni.hashCode()));
                    alertEntry.setReadIndicator(1);
                    alertEntry.setMsgType("alert");
                    // Priority 10 matches the priority given to inbound alerts.
                    alertEntry.setMsgPriority(10);
                    alertEntry.setMsgid(msgid);
                    alertEntry.setKeyEnvelope("");
                    alertEntry.setDeliveryStatus(0);
                    mMessageDatabaseHandler.insertDirectMessage(alertEntry);

                    // Notify UI immediately
                    Intent bcast = new Intent("sdm_new_message");
                    bcast.putExtra("peerDni", toDni);
                    bcast.putExtra("msgid", msgid);
                    sendSdmUiBroadcast(bcast);

                    Log.d(TAG, "sendAlert: emit msgid=" + msgid + " to=" + toDni);

                    mPendingEmitAcks.incrementAndGet();
                    try {
                        mRealtimeChannel.emitWithAck("dm", new PttEmitAck() {
                            @Override public void call(Object... ackArgs) {
                                // Handle the ack on the same work queue as the send.
                                scheduleGroupKeyWork(new Runnable() {
                                    @Override public void run() {
                                        try {
                                            if (ackArgs == null || ackArgs.length < 1 || ackArgs[0] == null)
                                                return;
                                            JSONObject res = ackArgs[0] instanceof JSONObject
                                                    ? (JSONObject) ackArgs[0]
                                                    : new JSONObject(ackArgs[0].toString());
                                            boolean ok = res.optBoolean("ok", false);
                                            int code = res.optInt("code", 0);
                                            if (ok && code == 200) {
                                                String relay = res.optString("relay", "");
                                                mMessageDatabaseHandler.updateDeliveryStatus(msgid, 1);
                                                Intent upd = new Intent("sdm_delivery_update");
                                                upd.putExtra("msgid", msgid);
                                                upd.putExtra("status", 1);
                                                sendSdmUiBroadcast(upd);
                                                Log.d(TAG, "sendAlert: server ack msgid=" + msgid
                                                        + " relay=" + relay);
                                            } else {
                                                String errStr = res.optString("code", "");
                                                if (errStr == null || errStr.length() == 0)
                                                    errStr = "UNKNOWN";
                                                Log.w(TAG, "sendAlert: server rejected msgid=" + msgid
                                                        + " code=" + errStr);
                                                broadcastDmSendFailed(msgid, toDni, errStr);
                                            }
                                        } catch (Exception e) {
                                            Log.w(TAG, "sendAlert ack callback error", e);
                                        } finally {
                                            decrementPendingAcks();
                                        }
                                    }
                                });
                            }
                        }, emitArgs);
                    } catch (Exception ackEx) {
                        Log.e(TAG, "sendAlert emitWithAck failed", ackEx);
                        decrementPendingAcks();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "sendAlert failed", e);
                }
            }
        });
    }

    // ─── Audio focus ─────────────────────────────────────────────────────────

    /** Lazy-inits the audio focus change listener. */
    private void initAudioFocusListenerIfNeeded() {
        // The listener is created once, so every request and abandon uses the same instance.
        // Before API 26, abandon matches focus by listener.
        if (mAudioFocusListener != null) return;
        mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                handleAudioFocusChange(focusChange);
            }
        };
    }

    private void handleAudioFocusChange(int focusChange) {
        // Both permanent and transient loss end the current transmit. Other focus changes leave
        // transmit running.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Focus lost — stop any active transmit
            ((PttSocketServiceApplication) getApplication()).stopCurrentTransmit();
        }
    }

    /** Requests audio focus for PTT communication. */
    private void requestAudioFocusInternal() {
        if (audioManager == null) return;
        initAudioFocusListenerIfNeeded();
        // On API 26+ the request object is kept so abandon can hand back the same one. Earlier
        // versions request transient exclusive focus on the voice-call stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioFocusRequest = SocketAudioFocusOreo.requestFocus(audioManager, mAudioFocusListener);
        } else {
            audioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
    }

    /** Abandons audio focus. */
    private void abandonAudioFocusInternal() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SocketAudioFocusOreo.abandon(audioManager, mAudioFocusRequest);
            // The request object is cleared so a later abandon does not reuse a released request.
            mAudioFocusRequest = null;
        } else if (mAudioFocusListener != null) {
            audioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    /**
     * Reference-counted start of an audio event; audio focus is requested on the first one.
     */
    public void onAudioEventStart() {
        synchronized (mAudioEventLock) {
            // Only the 0→1 transition requests focus. Nested starts just raise the count, under
            // the lock so concurrent starts cannot both see 1.
            if (++mAudioEventRefCount == 1) {
                requestAudioFocusInternal();
            }
        }
    }

}
