package net.jalrimex.ptt.core.android.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Objects;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.audio.PttTonePlayer;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.BundledPemTrustStore;
import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.storage.ProfileManager;
import net.jalrimex.ptt.core.android.storage.TextMessageHandler;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.messaging.TextMessage;
import net.jalrimex.ptt.core.protocol.CallSetupJwtClaims;
import net.jalrimex.ptt.core.protocol.CallSetupVerificationOutcome;
import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.Rs256X5cJwtVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service implements PttRealtimeForegroundService {
    private SharedPreferences myPreferences;
    private DeviceProfile deviceProfile;
    private PttRealtimeChannel mRealtimeChannel;

    private TalkgroupHandler talkgroupHandler;
    private TextMessageHandler textMessageHandler;
    private NotificationHandler notificationHandler;
    Vibrator vibrator;
    private ToneGenerator musicToneGenerator;

    // MESSAGE REMINDER FEATURE
    private final Handler mMsgReminderHandler = new Handler(Looper.getMainLooper());

    // TALKGROUP HANDLER

    public void updateMyTalkgroup(int myTGID, String myTGLabel) {
        Log.d("SocketService", "updateMyTalkgroup(" + myTGID + ", " + myTGLabel + ")");
        // When my TG is cleared while a target is set, drop affiliation, then re-affiliate to the saved target.
        int myOldTGID = ((PttSocketServiceApplication)getApplication()).getMyTGID();
        if (myOldTGID >= 0 && myTGID < 0) {
            if (((PttSocketServiceApplication)getApplication()).getTargetTGID() != 0) {
                if (mRealtimeChannel != null) {
                    mRealtimeChannel.emit("affiliate", String.valueOf(0));
                }
                Log.d("IO_EMIT_AFFILIATE", String.valueOf(0));

                final int fOldTgID = myPreferences.getInt("targetTGID", 0);
                if (fOldTgID != 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Let the leave be processed before the join
                                Thread.sleep(1000);
                                PttSocketServiceApplication app = (PttSocketServiceApplication)getApplication();
                                String fMyDni =         app.getMyDni();
                                if (fMyDni == null)     fMyDni = "";
                                String fMyPubKey;
                                byte[] myEd25519Raw = app.getMyDsaPublicKeyRawBytes();
                                if (myEd25519Raw != null) {
                                    fMyPubKey = PttAndroidBase64.encodeNoWrap(myEd25519Raw);
                                } else {
                                    fMyPubKey = PttAndroidBase64.encodeNoWrap(((RSAPublicKey)app.getMyPublicKey()).getEncoded());
                                }
                                if (mRealtimeChannel != null) {
                                    mRealtimeChannel.emit("affiliate", fOldTgID, fMyDni, fMyDni, fMyPubKey);
                                }
                                Log.d("IO_EMIT_AFFILIATE", String.valueOf(fOldTgID));
                                affiliateScanList();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
        ((PttSocketServiceApplication)getApplication()).setMyTGID(myTGID);
        ((PttSocketServiceApplication)getApplication()).setMyTGLabel(myTGLabel);
        Talkgroup newContact = new Talkgroup(myTGID, myTGLabel, System.currentTimeMillis()/1000);
        // Use the target TG type, or "G" when none is known.
        String myTgTypeApp = ((PttSocketServiceApplication)getApplication()).getTargetTGType();
        newContact.setTgType(myTgTypeApp != null && myTgTypeApp.length() > 0 ? myTgTypeApp : "G");
        long retVal = talkgroupHandler.addTalkgroup(newContact);
        if (retVal < 0) {
            // Talkgroup exists; update label to match
            talkgroupHandler.updateTalkgroupLabel(myTGID, myTGLabel);
        }
    }

    /** A string targetTGID that normalizes to a DNI selects a peer; otherwise it is read as a numeric TG id. */
    private void applyUpdateTargetFromServerData(JSONObject data, String tgType, String tgLabel, String publicKey,
                                                 boolean txEnabled, boolean tgLocked) throws JSONException, Exception {
        if (data.has("targetTGID")) {
            Object rawTarget = data.get("targetTGID");
            if (rawTarget instanceof String) {
                String peerDni = DniCalculator.normalize((String) rawTarget);
                if (peerDni != null) {
                    ((PttSocketServiceApplication)getApplication()).setTargetPeerDni(peerDni);
                    updateTargetTalkgroup(0, tgType, tgLabel, publicKey, txEnabled, tgLocked);
                    return;
                }
            }
            try {
                int targetTGID = data.getInt("targetTGID");
                ((PttSocketServiceApplication)getApplication()).setTargetPeerDni("");
                updateTargetTalkgroup(targetTGID, tgType, tgLabel, publicKey, txEnabled, tgLocked);
            } catch (JSONException e) {
                Log.w("SocketService", "update_target: bad targetTGID", e);
            }
        }
    }

    public void updateTargetTalkgroup(int targetTGID, String tgType, String tgLabel, String publicKey,
                                      Boolean txEnabled, Boolean tgLocked) throws Exception {
        Log.d("SocketService", "updateTargetTalkgroup()");
        PttSocketServiceApplication app = (PttSocketServiceApplication)getApplication();
        if (targetTGID != 0 || app.getTargetPeerDni().isEmpty()) {
            app.setTargetTGID(targetTGID);
        }
        app.setTargetTGLabel(tgLabel);
        app.setTargetTGType(tgType);
        app.setTargetTxEnabled(txEnabled);
        app.setTargetTGLocked(tgLocked);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putInt("targetTGID", app.getTargetTGID());
        if (!app.getTargetPeerDni().isEmpty()) {
            editor.putString("targetPeerDni", app.getTargetPeerDni());
        } else {
            editor.remove("targetPeerDni");
        }
        editor.commit();
        int voxTargetTGID = myPreferences.getInt("VOXTargetTGID", -999);
        // Peer targets are stored under a positive id derived from the DNI
        int contactId;
        if (targetTGID == 0 && !app.getTargetPeerDni().isEmpty()) {
            contactId = Math.abs(app.getTargetPeerDni().hashCode());
            if (contactId == 0) {
                contactId = 1;
            }
        } else {
            contactId = targetTGID;
        }
        String targetPeerDni = app.getTargetPeerDni();
        boolean hasPeerDni = targetPeerDni != null && targetPeerDni.length() == 16;
        if (talkgroupHandler.addTalkgroup(new Talkgroup(contactId, tgLabel, System.currentTimeMillis()/1000)) < 0) {
            talkgroupHandler.updateTalkgroupLabel(contactId, tgLabel);
        }
        if (Objects.equals(publicKey, "")) {
            ((PttSocketServiceApplication)getApplication()).setTargetTGPublicKey(null);
        } else {
            Talkgroup talkgroup = getTalkgroup(contactId);
            if (talkgroup != null && talkgroup.getPublicKey() == null) {
                if (hasPeerDni) {
                    talkgroupHandler.updateTalkgroupPublicKeyAndUUID(contactId, publicKey, targetPeerDni);
                } else {
                    talkgroupHandler.updateTalkgroupPublicKey(contactId, publicKey);
                }
            } else if (talkgroup != null) {
                String storedKey = talkgroup.getPublicKey();
                if (!Objects.equals(storedKey, publicKey)) {
                    if (isBenignPqTargetKeyEvolution(storedKey, publicKey)) {
                        byte[] kemRaw = decodeBase64Safe(publicKey);
                        if (kemRaw != null && kemRaw.length == 1184) {
                            talkgroupHandler.updateTalkgroupKemPublicKey(contactId, publicKey);
                        }
                    } else {
                        textMessageHandler.addTextMessage(new TextMessage(0, contactId, 0,
                                "WARNING: PUBLIC KEY CHANGED FOR PEER " + contactId
                                + "\nThis means that the peer ID has been assigned to a different device than previously. This is likely legitimate but care should be taken to understand this has occurred.",
                                "", System.currentTimeMillis()/1000, 0, "PKUPD", 0, ""));
                        notificationHandler.notifyThis("WARNING: PUBLIC KEY CHANGED", "PUBLIC KEY CHANGED");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                musicToneGenerator.startTone(93, 2000);
                                if (Build.VERSION.SDK_INT >= 26) {
                                    if (((PttSocketServiceApplication)getApplication()).getVibratorEnabled()) {
                                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                                    }
                                } else if (((PttSocketServiceApplication)getApplication()).getVibratorEnabled()) {
                                    //noinspection deprecation
                                    vibrator.vibrate(500);
                                }
                            }
                        }).start();
                        if (hasPeerDni) {
                            talkgroupHandler.updateTalkgroupPublicKeyAndUUID(contactId, publicKey, targetPeerDni);
                        } else {
                            talkgroupHandler.updateTalkgroupPublicKey(contactId, publicKey);
                        }
                    }
                }
            }
            byte[] kemRaw = decodeBase64Safe(publicKey);
            if (kemRaw != null && kemRaw.length == 1184) {
                ((PttSocketServiceApplication)getApplication()).setTargetTGKemPublicKeyRawBytes(kemRaw);
                ((PttSocketServiceApplication)getApplication()).setTargetTGPublicKey(null);
            } else {
                ((PttSocketServiceApplication)getApplication()).setTargetTGKemPublicKeyRawBytes(null);
                PublicKey targetKey = getPublicKeyFromBase64(publicKey);
                ((PttSocketServiceApplication)getApplication()).setTargetTGPublicKey(targetKey);
            }
        }
        if (voxTargetTGID >= 0 && voxTargetTGID == targetTGID) {
            startVOXTransmit();
        }
        try {
            playProfileTone("TONE_ALERT_TX_CONFIRM", 97, 150);
        } catch (Exception e) {
            Log.d("SocketService", "ex:" + e.toString());
        }
        affiliateScanList();
    }

    /**
     * Parses an RSA public key given either as "modulus|exponent" (Base64 parts) or as Base64 X.509.
     * Raw post-quantum key lengths yield null.
     */
    public PublicKey getPublicKeyFromBase64(String encoded) {
        if (encoded != null && !encoded.isEmpty()) {
            if (!encoded.contains("|")) {
                byte[] raw = decodeBase64Safe(encoded);
                if (raw != null && (raw.length == 1184 || raw.length == 1952)) {
                    return null;
                }
            }
            try {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                if (encoded.contains("|")) {
                    String[] parts = encoded.split("\\|", 2);
                    if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
                        byte[] modulusBytes = decodeBase64Safe(parts[0]);
                        byte[] exponentBytes = decodeBase64Safe(parts[1]);
                        if (modulusBytes != null && exponentBytes != null) {
                            BigInteger modulus = new BigInteger(1, modulusBytes);
                            BigInteger exponent = new BigInteger(1, exponentBytes);
                            return factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
                        }
                    }
                    return null;
                }
                byte[] keyData = decodeBase64Safe(encoded);
                if (keyData == null) {
                    return null;
                }
                return factory.generatePublic(new X509EncodedKeySpec(keyData));
            } catch (Exception e) {
                Log.w("SocketService", "getPublicKeyFromBase64 failed", e);
                return null;
            }
        }
        return null;
    }

    /** Decodes standard Base64, then URL-safe Base64; null if neither gives bytes. */
    private static byte[] decodeBase64Safe(String encoded) {
        if (encoded != null && !encoded.isEmpty()) {
            try {
                byte[] decoded = PttAndroidBase64.decodeNoWrap(encoded);
                if (decoded != null && decoded.length > 0) {
                    return decoded;
                }
            } catch (IllegalArgumentException ignored) {
            }
            try {
                byte[] decoded = PttAndroidBase64.decodeUrlSafeNoWrap(encoded);
                if (decoded != null && decoded.length > 0) {
                    return decoded;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /** True when the stored key moves from a 1952-byte key to a 1184-byte KEM key, or both are the same KEM key. */
    private static boolean isBenignPqTargetKeyEvolution(String storedKey, String newKey) {
        if (storedKey != null && newKey != null) {
            byte[] storedRaw = decodeBase64Safe(storedKey);
            byte[] newRaw = decodeBase64Safe(newKey);
            if (storedRaw != null && newRaw != null) {
                if (storedRaw.length == 1952 && newRaw.length == 1184) {
                    return true;
                }
                if (storedRaw.length == 1184 && newRaw.length == 1184 && Arrays.equals(storedRaw, newRaw)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String readFromFile(String fileName) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/pttclient/var/",
                fileName);
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            reader.close();
        } catch (IOException e) {
            return "";
        }
        return text.toString();
    }

    private String loadJWT() {
        SharedPreferences prefs = this.myPreferences;
        if (prefs == null) {
            return null;
        }
        return prefs.getString("ptt_jwt", null);
    }

    private void saveJWT(String jwt) {
        SharedPreferences prefs = this.myPreferences;
        if (prefs == null) {
            return;
        }
        prefs.edit().putString("ptt_jwt", jwt == null ? "" : jwt).commit();
    }

    /** Verifies a call-setup JWT against the PEM roots bundled in assets. */
    private static CallSetupJwtClaims parseAndVerifyCallSetupJwt(Context context, String jwt) {
        if (jwt != null && !jwt.isEmpty() && context != null) {
            return Rs256X5cJwtVerifier.verify(jwt, BundledPemTrustStore.loadRootsFromAssets(context),
                    System.currentTimeMillis() / 1000L);
        }
        return null;
    }

    /** Notifies the user, then after a short delay runs onAccept and acks 200. */
    private void showOwnerChangeDialog(int tgid, String label, PttEmitAck ack, Runnable onAccept) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (notificationHandler != null) {
                notificationHandler.notifyThis("Public key changed",
                        "Talkgroup " + tgid + " (" + label + ") is now owned by a different device. Accept new key?");
            }
            new Thread(() -> {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException ignored) {
                }
                runOnMainLooper(() -> {
                    if (onAccept != null) {
                        onAccept.run();
                    }
                    sendAckResponse(ack, 200, "OK");
                });
            }).start();
        });
    }

    private void runOnMainLooper(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void notifyKeyMismatchBlocked(int tgid) {
        runOnMainLooper(() -> {
            if (notificationHandler != null) {
                notificationHandler.notifyThis("Private call blocked",
                        "Key verification failed for talkgroup " + tgid + ". Call rejected.");
            }
        });
    }

    private void sendAckResponse(PttEmitAck ack, int code, String msg) {
        if (ack != null) {
            try {
                // Create a JSON object with information
                JSONObject ackResp = new JSONObject();
                ackResp.put("status_code", code);
                ackResp.put("status_message", msg);
                if (code == 200) {
                    // Accepted acks carry our KEM public key, or our public key when there is none.
                    PttSocketServiceApplication app = (PttSocketServiceApplication)getApplication();
                    byte[] myKemRaw = app.getMyKemPublicKeyRawBytes();
                    if (myKemRaw != null) {
                        String kemB64 = PttAndroidBase64.encodeNoWrap(myKemRaw);
                        ackResp.put("kemPub", kemB64);
                        ackResp.put("publicKey", kemB64);
                    } else {
                        PublicKey myKey = app.getMyPublicKey();
                        String myKeyB64 = myKey != null ? PttAndroidBase64.encodeNoWrap(myKey.getEncoded()) : "";
                        ackResp.put("publicKey", myKeyB64 != null ? myKeyB64 : "");
                    }
                } else {
                    // Non-200 acks carry an empty public key
                    ackResp.put("publicKey", "");
                }
                ack.call(ackResp);
            } catch (Exception e) {
                Log.e("SocketService", "Failed to create JSON Ack", e);
                // Fallback to basic 2-parameter callback
                ack.call(code, msg);
            }
        }
    }

    /** Persists public key, UUID and optional KEM public key after call-setup verification. */
    private void persistCalleeKeysAfterCallSetup(int tgid, String publicKey, String uuid, String kemPublicKeyNullable) {
        talkgroupHandler.updateTalkgroupPublicKeyAndUUID(tgid, publicKey, uuid);
        if (kemPublicKeyNullable != null && !kemPublicKeyNullable.isEmpty()) {
            talkgroupHandler.updateTalkgroupKemPublicKey(tgid, kemPublicKeyNullable);
        }
    }

    private void handleCallSetupOutcome(CallSetupVerificationOutcome outcome, int tgid, String label,
                                        String publicKey, String uuid, String kemPub, PttEmitAck ack) {
        switch (outcome) {
            case NO_PRIOR_KEY:
            case KEY_MATCHES: {
                long addRes = talkgroupHandler.addTalkgroup(new Talkgroup(tgid, label, System.currentTimeMillis() / 1000L));
                if (addRes < 0) {
                    talkgroupHandler.updateTalkgroupLabel(tgid, label);
                }
                persistCalleeKeysAfterCallSetup(tgid, publicKey, uuid, kemPub);
                sendAckResponse(ack, 200, "OK");
                return;
            }
            case TRUSTED_TRANSITION:
                persistCalleeKeysAfterCallSetup(tgid, publicKey, uuid, kemPub);
                sendAckResponse(ack, 200, "OK");
                updateActivityFragment();
                return;
            case OWNER_CHANGE:
                // Keys are persisted after the owner-change notice, before the ack.
                showOwnerChangeDialog(tgid, label, ack, () -> {
                    persistCalleeKeysAfterCallSetup(tgid, publicKey, uuid, kemPub);
                    updateActivityFragment();
                });
                return;
            case UNVERIFIED_MISMATCH:
            case JWT_TGID_MISMATCH:
                notifyKeyMismatchBlocked(tgid);
                sendAckResponse(ack, 403, "KEY_REJECTED");
                return;
            default:
                return;
        }
    }
    Talkgroup getTalkgroup(int target) {
        try {
            return talkgroupHandler.getTalkgroup(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    String getTalkgroupLabel(int target) {
        try {
            return getTalkgroup(target).getLabel();
        } catch (Exception e) {
            return String.valueOf(target);
        }
    }
    String getTalkgroupPublicKey(int target)
    {
        try {
            Talkgroup talkgroup = getTalkgroup(target);
            if (talkgroup != null) {
                return talkgroup.getPublicKey();
            }
        } catch (Exception e) {
            // Return null
        }
        return null;
    }

    // ACTIVITY MESSAGE HANDLER
    private void sendMessageToActivity(String msg) {
        Intent intent = new Intent();
        intent.setAction("net.jalrimex.android.pttclient.intent.action.SOCKET_UPDATE");
        intent.putExtra("msg", msg);
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }
    private void updateActivityFragment() {
        Intent intent = new Intent();
        intent.setAction("net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT");
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }
    public void requestUpdateActivityFragment() { updateActivityFragment(); }

    /** Plays a profile tone via {@link PttTonePlayer}. */
    private void playProfileTone(String profileKey, int fallbackToneGenerator, int durationMs) {
        PttTonePlayer.play(deviceProfile, ((PttSocketServiceApplication)getApplication()).getProfileManager(),
                profileKey, fallbackToneGenerator, durationMs);
    }

    /** Vibrates when the profile key and the vibrator setting allow it. */
    private void playVibration(String profileKey, long durationMs) {
        if (((PttSocketServiceApplication) getApplication()).getProfileManager().getActiveVibrate(profileKey) == 0) return;
        if (!((PttSocketServiceApplication) getApplication()).getVibratorEnabled()) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                vibrator.vibrate(durationMs);
            }
        } catch (Exception e) {
            Log.w("SocketService", "playVibration " + profileKey, e);
        }
    }

    /**
     * Plays four alarm beeps 300 ms apart at the profile volume of the reminder or RX alert key.
     */
    private void playAlertBeeps(boolean reminder) {
        String key = reminder ? "TONE_ALERT_REMINDER" : "TONE_ALERT_RX";
        int v = ((PttSocketServiceApplication) getApplication()).getProfileManager().getActiveVolume(key);
        if (v <= 0) return;
        final int tgVol = ProfileManager.profileVolumeToToneGenerator(v);
        for (int i = 0; i < 4; i++) {
            mMsgReminderHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    try { PttTonePlayer.playRaw(deviceProfile.getAlarmToneStream(), tgVol, 24, 200); }
                    catch (Exception ignored) {}
                }
            }, (long) i * 300);
        }
    }
}
