/*
 * Callbacks the decrypt router relies on for traffic-type checks, busy signalling, key derivation,
 * GCM decrypt-and-enqueue and playback start.
 */
package net.jalrimex.ptt.core.android.voice;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public interface VoiceRxDecryptSideEffects {
    boolean isGroupOrBroadcastVoice(String tgType);

    void signalGroupBroadcastEncryptedNoKeyBusy();

    void scheduleV2KeyDerivation(String peerId);

    void decryptAndEnqueueOneGcmFrame(JSONObject encryptedMsg, SecretKeySpec secretKeySpec);

    void ensureRxPlaybackStarted();
}
