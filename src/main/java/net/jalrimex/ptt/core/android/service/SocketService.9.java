package net.jalrimex.ptt.core.android.service;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import java.security.PublicKey;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.jalrimex.ptt.core.android.audio.PttTonePlayer;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.MessageCrypto;
import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.realtime.KeyShareManager;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.android.storage.MessageDatabaseHandler;
import net.jalrimex.ptt.core.android.storage.ProfileManager;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.DirectMessage;
import net.jalrimex.ptt.core.messaging.EncryptedMessageBundle;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import org.json.JSONObject;

public class SocketService extends Service implements PttRealtimeForegroundService {

    private DeviceProfile           deviceProfile;
    private NotificationHandler     notificationHandler;
    /** Reminder for unread non-alert DMs. */
    private final Handler mMsgReminderHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDmReminderRunnable = new Runnable() {
        @Override public void run() {
            if (textMessageHandler != null && textMessageHandler.getUnreadNonAlertCount() > 0) {
                playDmBeeps(true);
            }
        }
    };
    private final AtomicInteger mPendingEmitAcks = new AtomicInteger(0);
    private PttRealtimeChannel mRealtimeChannel;
    private MessageDatabaseHandler mMessageDatabaseHandler;
    private TalkgroupHandler        talkgroupHandler;
    private KeyShareManager          keyShareManager;

    private void playAlertBeeps() { playAlertBeeps(false); }

    /**
     * DM receive beeps — two alarm tones at the TONE_DM_RX volume, or the TONE_DM_REMINDER volume for reminders.
     */
    private void playDmBeeps(final boolean reminder) {
        final String toneKey              = reminder ? "TONE_DM_REMINDER" : "TONE_DM_RX";
        final int repeatCount             = 2;
        final int gapMs                   = 200;
        PttSocketServiceApplication app  = (PttSocketServiceApplication) getApplication();
        int profileVol = app.getProfileManager().getActiveVolume(toneKey);
        if (profileVol > 0) {
            final int tgVol = ProfileManager.profileVolumeToToneGenerator(profileVol);
            for (int i = 0; i < repeatCount; i++) {
                final long delay = i * (long) gapMs;
                mMsgReminderHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        try {
                            PttTonePlayer.playRaw(deviceProfile.getAlarmToneStream(),
                                                  tgVol, 24, 120);
                        } catch (Exception ignored) {}
                    }
                }, delay);
            }
        }
    }

    private void playDmBeeps() { playDmBeeps(false); }

    private void startVOXTransmit() {
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        app.setVOXStatus(false);
        Intent intent = new Intent();
        intent.setAction("net.jalrimex.android.pttclient.intent.action.START_VOX_TRANSMIT");
        getApplicationContext().sendBroadcast(intent);
    }

    private void WakeScreen(){
        Intent intent = new Intent();
        intent.setAction("net.jalrimex.android.pttclient.intent.action.WAKE_SCREEN");
        getApplicationContext().sendBroadcast(intent);
    }

    public void initNotificationChannel(){
        // Create the NotificationChannel.

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager     mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            {
                CharSequence    name = "App Service";
                String          id = "net.jalrimex.android.pttclient";
                int             importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mNM.createNotificationChannel(mChannel);
            }
            {
                CharSequence    name = "Download Info";
                String          id = "net.jalrimex.android.pttclient";
                int             importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mNM.createNotificationChannel(mChannel);
            }
            {
                CharSequence    name = "Key expiry";
                String          id = "ptt_key_expiry";
                int             importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mNM.createNotificationChannel(mChannel);
            }
        }
    }

    public KeyShareManager getKeyShareManager() { return keyShareManager; }

    // ── Key expiry notifications ─────────────────────────────────────────────

    private void checkKeyExpiryNotifications() {
        GroupKeyInventory inventory =
            ((PttSocketServiceApplication) getApplication()).getGroupKeyInventory();
        List<GroupKeyEntry> all =
            inventory.getAll();
        long nowMs = System.currentTimeMillis();
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM == null) return;

        int notifSeq = 0;
        for (int i = 0; i < all.size(); i++) {
            GroupKeyEntry e = all.get(i);
            if (!inventory.isKeyUsedAsTx(e.getKeyId())) continue;
            long validUntilMs = e.getValidUntilMs();
            if (validUntilMs <= 0L) continue;

            Intent intent = new Intent(this,
                PttSocketServiceApplication.class
                    .cast(getApplication()).getKeyInventoryActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(this,
                4941177 + notifSeq, intent,
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0);

            if (nowMs >= validUntilMs) {
                mNM.notify(4941177 + notifSeq,
                    new NotificationCompat.Builder(this, "ptt_key_expiry")
                        .setSmallIcon(R.drawable.ic_home_black_24dp)
                        .setContentTitle("Group key expired")
                        .setContentText("Key " + e.getKeyId() + " \u2014 TX falls back to cleartext")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .build());
            } else if ((validUntilMs - nowMs) <= 604800000L) {
                mNM.notify(4941277 + notifSeq,
                    new NotificationCompat.Builder(this, "ptt_key_expiry")
                        .setSmallIcon(R.drawable.ic_home_black_24dp)
                        .setContentTitle("Group key expiring soon")
                        .setContentText("Key " + e.getKeyId() + " expires in \u22647 days")
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(pi)
                        .build());
            }
            if (++notifSeq > 40) {
                return;
            }
        }
    }

    void dispatchBtPttBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendSdmUiBroadcast(Intent intent) {
        if (intent == null) {
            return;
        }
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastDmSendFailed(final String msgid, final String peerDni, final String code) {
        final Intent intent = new Intent("sdm_send_failed");
        intent.putExtra("msgid", msgid);
        intent.putExtra("peerDni", peerDni);
        if (code != null) {
            intent.putExtra("code", code);
        }
        sendSdmUiBroadcast(intent);
    }

    // ── dm_ack handler ───────────────────────────────────────────────────────

    /**
     * Handles the "dm_ack" event emitted by the peer after receiving our DM.
     * Marks the corresponding outbound message as delivered (status=2) in the local DB.
     */
    private void handleInboundDmAck(final Object[] args) {
        try {
            if (args == null || args.length < 1 || args[0] == null) return;
            JSONObject payload = (args[0] instanceof JSONObject)
                ? (JSONObject) args[0]
                : new JSONObject(args[0].toString());

            String msgid = payload.optString("msgid", "");
            if (msgid.length() == 0) return;

            mMessageDatabaseHandler.updateDeliveryStatus(msgid, 2);

            final Intent intent = new Intent("sdm_delivery_update");
            intent.putExtra("msgid", msgid);
            intent.putExtra("status", 2);
            sendSdmUiBroadcast(intent);
            Log.d("SocketService", "handleInboundDmAck: msgid=" + msgid + " status=2");
        } catch (Exception e) {
            Log.e("SocketService", "handleInboundDmAck error", e);
        }
    }

    // ── Unified inbound DM handler ───────────────────────────────────────────

    /**
     * Handles the "dm" event.
     *
     * Expected JSON payload:
     *   to, from, msgid, ts, msgtype, payload (CT), iv, key, srcPubKey (base64, optional)
     *
     * Processing order:
     *   1. Check recipient and sender DNIs.
     *   2. Dedup check by msgid.
     *   3. Reconstruct EncryptedMessageBundle from wire fields.
     *   4. Resolve sender public key and verify + decrypt via [MessageCrypto]: PQ envelope uses `srcPubKey` (ML-DSA-65); legacy uses cached RSA or `srcPubKey`.
     *   5. Persist to DB (ciphertext as received).
     *   6. Emit "dm_ack" so the sender knows delivery was confirmed.
     */
    private void handleInboundDm(Object[] args) {
        try {
            if (args == null || args.length < 1 || args[0] == null) {
                Log.w("SocketService", "handleInboundDm: null/empty args");
                return;
            }

            JSONObject p = (args[0] instanceof JSONObject)
                ? (JSONObject) args[0]
                : new JSONObject(args[0].toString());

            String       toDni       = p.optString("to", "");
            String       fromRaw     = p.optString("from", "");
            String       msgid       = p.optString("msgid", "");
            long         ts          = p.optLong("ts", 0L);
            String       msgtype     = p.optString("msgtype", "");
            String       ctPayload   = p.optString("payload", "");
            String       iv          = p.optString("iv", "");
            String       keyEnvelope = p.optString("key", "");
            String       srcPubKey   = p.optString("srcPubKey", "");

            PttSocketServiceApplication app  = (PttSocketServiceApplication) getApplication();
            String                     myDni = app.getMyDni();

            // 1. Normalize and validate fields
            if (myDni == null || !myDni.equals(DniCalculator.normalize(toDni))) {
                Log.d("SocketService", "handleInboundDm: to mismatch, discarding");
                return; // Not addressed to us
            }

            // Email inbound messages skip encrypted-field checks
            if ("email_inbound".equals(msgtype)) {
                handleInboundEmailDm(p, myDni, msgid, ts);
                return;
            }

            if (!DniCalculator.isValid(fromRaw)) {
                Log.w("SocketService", "handleInboundDm: invalid from DNI, discarding");
                return;
            }
            String normSrcDni = DniCalculator.normalize(fromRaw);

            // 2. Dedup check by msgid
            String systemId = resolveActiveSystemId();
            if (mMessageDatabaseHandler.msgidExists(msgid, systemId)) {
                Log.d("SocketService", "handleInboundDm: duplicate msgid, discarding");
                return;
            }

            // Alert messages are handled without decryption
            if ("alert".equals(msgtype)) {
                handleInboundAlert(normSrcDni, msgid, ts, systemId);
                return;
            }

            // Key-request message: body is taken as is, no decryption
            if ("key_request".equals(msgtype)) {
                String krBody = p.optString("body", "");
                handleInboundKeyRequest(normSrcDni, msgid, ts, krBody, systemId);
                return;
            }

            int wireDmVersion = p.optInt("v", 1);
            boolean pqKemEnvelope = wireDmVersion == 2
                    || MessageCrypto.looksLikePqKemDmKeyEnvelope(keyEnvelope);

            // 3. Reconstruct EncryptedMessageBundle
            EncryptedMessageBundle bundle = new EncryptedMessageBundle(
                ctPayload,
                iv,
                keyEnvelope,
                normSrcDni,
                myDni
            );

            // 4. Resolve sender public key + decrypt (PQ: srcPubKey = ML-DSA-65 raw 1952 B; legacy: RSA).
            String plaintext;
            try {
                if (pqKemEnvelope) {
                    byte[] senderSigRaw = decodeBase64Safe(srcPubKey);
                    if (senderSigRaw == null || senderSigRaw.length != 1952) {
                        Log.w("SocketService", "handleInboundDm: PQ envelope requires srcPubKey (ML-DSA), discarding");
                        return;
                    }
                    if (app.getMyKemPrivKey() == null) {
                        Log.w("SocketService", "handleInboundDm: PQ envelope requires local ML-KEM private key, discarding");
                        return;
                    }
                    plaintext = MessageCrypto.decryptForPqKemRecipient(
                            bundle, normSrcDni, myDni, app.getMyKemPrivKey(), senderSigRaw);
                    if (plaintext != null && srcPubKey != null && !srcPubKey.isEmpty()) {
                        keyEnvelope = keyEnvelope + "|" + srcPubKey;
                    }
                } else {
                    Talkgroup sender = talkgroupHandler.getTalkgroupByDeviceUUID(normSrcDni);
                    PublicKey senderPubKey = null;
                    if (sender != null
                            && sender.getPublicKey() != null
                            && !sender.getPublicKey().isEmpty()) {
                        senderPubKey = getPublicKeyFromBase64(sender.getPublicKey());
                    }
                    if (senderPubKey == null
                            && srcPubKey != null
                            && !srcPubKey.isEmpty()) {
                        senderPubKey = getPublicKeyFromBase64(srcPubKey);
                    }
                    if (senderPubKey == null) {
                        Log.w("SocketService", "handleInboundDm: no sender RSA public key available, discarding");
                        return;
                    }
                    plaintext = MessageCrypto.decrypt(
                            bundle,
                            normSrcDni,
                            myDni,
                            app.getMyPrivateKey(),
                            senderPubKey);
                }
            } catch (Exception e) {
                Log.w("SocketService", "handleInboundDm: decrypt exception, discarding", e);
                return;
            }
            if (plaintext == null) {
                Log.w("SocketService", "handleInboundDm: decrypt returned null (bad sig or tag), discarding");
                return;
            }

            // 5. Persist to DB
            DirectMessage inboundMessage = new DirectMessage();
            inboundMessage.setDirection(0);       // IN = received
            inboundMessage.setMessage(ctPayload);
            inboundMessage.setIV(iv);
            inboundMessage.setTimestamp(ts > 0 ? ts : System.currentTimeMillis() / 1000);
            inboundMessage.setPeerAddress(normSrcDni);
            inboundMessage.setPeer(Math.abs(normSrcDni.hashCode()));
            inboundMessage.setReadIndicator(0);   // Mark as unread
            inboundMessage.setMsgType("dm");
            inboundMessage.setMsgPriority(0);
            inboundMessage.setMsgid(msgid);
            inboundMessage.setKeyEnvelope(keyEnvelope);
            inboundMessage.setDeliveryStatus(0);
            mMessageDatabaseHandler.insertDirectMessage(inboundMessage);

            final Intent newMsgIntent = new Intent("sdm_new_message");
            newMsgIntent.putExtra("peerDni", normSrcDni);
            newMsgIntent.putExtra("msgid", msgid);
            sendSdmUiBroadcast(newMsgIntent);

            // Play DM beeps on the main thread; arm reminder timer
            mMsgReminderHandler.post(new Runnable() {
                @Override public void run() {
                    playDmBeeps();
                    mMsgReminderHandler.removeCallbacks(mDmReminderRunnable);
                    mMsgReminderHandler.postDelayed(mDmReminderRunnable,
                            300000L);
                    updateActivityFragment();
                }
            });

            // Android notification when DM thread is not open
            if (!normSrcDni.equals(app.getActiveDmThreadDni())) {
                notificationHandler.postDmNotification(this, normSrcDni, msgid);
            }

            // 6. Emit dm_ack so sender knows we received it
            try {
                JSONObject ack = new JSONObject();
                ack.put("to", normSrcDni);
                ack.put("from", myDni);
                ack.put("msgid", msgid);
                mRealtimeChannel.emit("dm_ack", new Object[]{ack});
            } catch (Exception e) {
                Log.w("SocketService", "dm_ack emit failed", e);
            }

        } catch (Exception e) {
            Log.e("SocketService", "handleInboundDm error", e);
        }
    }

    // ── Email inbound handler ────────────────────────────────────────────────

    /**
     * Handles an inbound "email_inbound" DM event.
     * Payload fields: emailFrom (or from), emailMsgId, message (plaintext).
     * Stores the message in the local DM thread keyed to the sender address.
     */
    private void handleInboundEmailDm(JSONObject p, String myDni, String msgid, long ts) {
        try {
            String fromDni    = p.optString("emailFrom", p.optString("from", ""));
            String emailMsgId = p.optString("emailMsgId", "");
            String plaintext  = p.optString("message", "");

            String systemId   = resolveActiveSystemId();
            if (mMessageDatabaseHandler.msgidExists(msgid, systemId)) {
                Log.d("SocketService", "handleInboundEmailDm: duplicate msgid, discarding");
                return;
            }

            DirectMessage inbound = new DirectMessage();
            inbound.setDirection(0);
            inbound.setMessage(plaintext);
            inbound.setIV("");
            inbound.setTimestamp(ts > 0 ? ts : System.currentTimeMillis() / 1000);
            inbound.setPeerAddress(fromDni);
            inbound.setPeer(Math.abs(fromDni.hashCode()));
            inbound.setReadIndicator(0);
            inbound.setMsgType("email_inbound");
            inbound.setMsgPriority(0);
            inbound.setMsgid(msgid);
            inbound.setKeyEnvelope("");
            inbound.setDeliveryStatus(0);
            inbound.setEmailMsgId(emailMsgId);
            mMessageDatabaseHandler.insertDirectMessage(inbound);

            Intent newMsgIntent = new Intent("sdm_new_message");
            newMsgIntent.putExtra("peerDni", fromDni);
            newMsgIntent.putExtra("msgid", msgid);
            sendSdmUiBroadcast(newMsgIntent);

            mMsgReminderHandler.post(new Runnable() {
                @Override public void run() {
                    playDmBeeps();
                    mMsgReminderHandler.removeCallbacks(mDmReminderRunnable);
                    mMsgReminderHandler.postDelayed(mDmReminderRunnable,
                            300000L);
                    updateActivityFragment();
                }
            });

            PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
            if (!fromDni.equals(app.getActiveDmThreadDni())) {
                notificationHandler.postDmNotification(this, fromDni, msgid);
            }
        } catch (Exception e) {
            Log.e("SocketService", "handleInboundEmailDm error", e);
        }
    }

    /**
     * Sends a plaintext DM to an email recipient over the realtime channel.
     * The message is stored locally first; its delivery status follows the server ack.
     */
    @Override
    public void sendEmailDm(final String recipientEmail, final String plaintext, final String inReplyTo) {
        scheduleGroupKeyWork(new Runnable() {
            @Override public void run() {
                try {
                    String myDni = ((PttSocketServiceApplication) getApplication()).getMyDni();
                    String msgid = UUID.randomUUID().toString();

                    JSONObject payload = new JSONObject();
                    payload.put("to", recipientEmail);
                    payload.put("from", myDni);
                    payload.put("msgid", msgid);
                    payload.put("ts", System.currentTimeMillis() / 1000);
                    payload.put("msgtype", "email_outbound");
                    payload.put("message", plaintext);
                    if (inReplyTo != null && !inReplyTo.isEmpty()) {
                        payload.put("inReplyTo", inReplyTo);
                    }

                    // Store locally before emitting
                    DirectMessage outbound = new DirectMessage();
                    outbound.setDirection(1);
                    outbound.setMessage(plaintext);
                    outbound.setIV("");
                    outbound.setTimestamp(System.currentTimeMillis() / 1000);
                    outbound.setPeerAddress(recipientEmail);
                    outbound.setPeer(Math.abs(recipientEmail.hashCode()));
                    outbound.setReadIndicator(1);
                    outbound.setMsgType("email_outbound");
                    outbound.setMsgPriority(0);
                    outbound.setMsgid(msgid);
                    outbound.setKeyEnvelope("");
                    outbound.setDeliveryStatus(0);
                    mMessageDatabaseHandler.insertDirectMessage(outbound);

                    Intent sentIntent = new Intent("sdm_new_message");
                    sentIntent.putExtra("peerDni", recipientEmail);
                    sendSdmUiBroadcast(sentIntent);

                    Log.d("SocketService", "sendEmailDm: emit msgid=" + msgid + " to=" + recipientEmail);
                    mPendingEmitAcks.incrementAndGet();
                    try {
                        mRealtimeChannel.emitWithAck("dm", new PttEmitAck() {
                            @Override public void call(final Object... ackArgs) {
                                scheduleGroupKeyWork(new Runnable() {
                                    @Override public void run() {
                                        try {
                                            if (ackArgs == null || ackArgs.length < 1 || ackArgs[0] == null) {
                                                return;
                                            }
                                            JSONObject ackPayload = (ackArgs[0] instanceof JSONObject)
                                                ? (JSONObject) ackArgs[0]
                                                : new JSONObject(ackArgs[0].toString());
                                            boolean ok = ackPayload.optBoolean("ok", false);
                                            int code = ackPayload.optInt("code", 0);
                                            if (ok && code == 200) {
                                                mMessageDatabaseHandler.updateDeliveryStatus(
                                                        msgid, 1);
                                                Intent statusIntent = new Intent("sdm_delivery_update");
                                                statusIntent.putExtra("msgid", msgid);
                                                statusIntent.putExtra("status", 1);
                                                sendSdmUiBroadcast(statusIntent);
                                                Log.d("SocketService", "sendEmailDm: server ack msgid=" + msgid);
                                            } else {
                                                String failCode = ackPayload.optString("code", "UNKNOWN");
                                                Log.w("SocketService", "sendEmailDm: server rejected msgid=" + msgid + " code=" + failCode);
                                                broadcastDmSendFailed(msgid, recipientEmail, failCode);
                                            }
                                        } catch (Exception ackEx) {
                                            Log.w("SocketService", "sendEmailDm ack callback error", ackEx);
                                        } finally {
                                            decrementPendingAcks();
                                        }
                                    }
                                });
                            }
                        }, payload);
                    } catch (Exception e) {
                        Log.e("SocketService", "sendEmailDm emitWithAck failed", e);
                        decrementPendingAcks();
                    }
                } catch (Exception e) {
                    Log.e("SocketService", "sendEmailDm failed", e);
                }
            }
        });
    }
}
