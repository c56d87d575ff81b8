/*
 * Service-scoped contract that one application object implements so the realtime service can reach
 * identity keys, active system, group-key encryption, device RSA keys and target routing through
 * the five interfaces it extends. On top of those it adds read and write state for transmit and
 * receive talkgroups, pending floor and key handoff, UDP voice path, audio and UI flags, and it
 * builds Socket.IO and OkHttp clients. The interface itself holds no state, so how setters and
 * getters share values depends on the implementation.
 */
package net.jalrimex.ptt.core.android.realtime;

import android.media.AudioManager;

import io.socket.client.Socket;

import java.security.PublicKey;

import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.PttActiveSystemProvider;
import net.jalrimex.ptt.core.android.PttAndroidDeviceRsaKeyPair;
import net.jalrimex.ptt.core.android.contacts.PttTargetState;
import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.storage.GroupKeyEncryptionKeyProvider;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.android.storage.ProfileManager;
import net.jalrimex.ptt.core.android.udp.UdpVoiceSocket;

import okhttp3.OkHttpClient;

/**
 * Service-scoped application surface: identity keys from {@link PttAndroidIdentitySource}, live routing from
 * {@link PttTargetState}, plus Socket.IO + OkHttp helpers and audio/profile/VOX UI state.
 */
public interface PttSocketServiceApplication extends
        PttAndroidIdentitySource,
        PttActiveSystemProvider,
        GroupKeyEncryptionKeyProvider,
        PttAndroidDeviceRsaKeyPair,
        PttTargetState {

    /** Takes the pending floor talkspurt. */
    int takePendingFloorTalkspurt();
    /**
     * The pending floor talkspurt has separate set, take and clear operations, so a caller can
     * hand off a value and later either consume it or drop it.
     */
    void setPendingFloorTalkspurt(int talkspurt);
    void clearPendingFloorTalkspurt();
    /**
     * The pending private TX key has peek and clear as separate operations, so reading it leaves
     * it in place until clearPendingPrivateTxAes256 is called.
     */
    void setPendingPrivateTxAes256(SecretKeySpec key);
    SecretKeySpec peekPendingPrivateTxAes256();
    void clearPendingPrivateTxAes256();
    void nudgeReconnect();
    void stopCurrentTransmit();
    int nextTalkspurt();
    /**
     * Several setters here take boxed Boolean, so null can be passed as a third value besides true
     * and false.
     */
    void setTargetTxEnabled(Boolean enabled);
    void setLastRXMessage(long lastRxMessageAt);
    void setSocketServiceRef(PttRealtimeForegroundService socketServiceRef);
    void setUdpVoiceSocket(UdpVoiceSocket voiceSocket);
    UdpVoiceSocket getUdpVoiceSocket();
    void setUdpPathAvailable(boolean udpPathAvailable);
    void setTargetTGLabel(String targetTGLabel);
    void setTargetTGID(int targetTGID);
    String getTargetTGLabel();
    String getTargetTGType();

    int getMyTGID();
    void setMyTGID(int myTGID);

    /**
     * The receive-side talkgroup has its own ID, type and label accessors, separate from the
     * target talkgroup and from the device's own TGID.
     */
    int getRXDestinationTGID();
    void setRXDestinationTGID(int destinationTGID);
    String getRXDestinationTGType();
    void setRXDestinationTGType(String destinationTGType);
    String getRXDestinationTGLabel();
    void setRXDestinationTGLabel(String destinationTGLabel);

    void setTargetPeerDni(String targetPeerDni);
    void setTargetTGSize(int targetTGSize);
    void setTargetTGLocked(Boolean targetTGLocked);
    int getSampleRate(int sampleRateScheme);
    String getPTTServer();
    PublicKey getTargetTGPublicKey();
    void setTargetTGPublicKey(PublicKey targetTGPublicKey);
    /**
     * The KEM public key of the target talkgroup is exchanged as raw bytes, while its other public
     * key uses java.security.PublicKey.
     */
    byte[] getTargetTGKemPublicKeyRawBytes();
    void setTargetTGKemPublicKeyRawBytes(byte[] raw);
    void setTargetTGType(String targetTGType);
    String getMyTGLabel();
    void setMyTGLabel(String myTGLabel);
    void setPTTInterrupt(Boolean status);
    void setTxStatus(Boolean txStatus);
    void setRxStatus(Boolean rxStatus);
    /**
     * These getters return boxed Boolean, so a caller that unboxes the value needs it to be
     * non-null.
     */
    Boolean getTxStatus();
    Boolean getRxStatus();
    Boolean getVOXStatus();
    void setVOXStatus(Boolean voxStatus);
    float getBatteryLevel();
    Boolean getVibratorEnabled();
    Boolean getPTTCallChirpEnabled();
    Boolean getSystemAppFlag();
    void setDeviceProfile(DeviceProfile profile);
    DeviceProfile getDeviceProfile();
    boolean isBatteryOptimizationExempted();
    /**
     * True when authenticated and nothing has come in for staleAfterMs. The last inbound time is
     * wall-clock, as getLastSocketInboundWallMs returns, so a device clock change shifts it.
     */
    boolean isSocketSessionStaleWhileConnected(long staleAfterMs);

    /** Lifecycle for TX voice encryption evaluation. */
    boolean isTxVoiceEncryptionEvaluated();
    void setTxVoiceEncryptionEvaluated(boolean evaluated);
    void setTxVoiceKeyDisplayAlias(String alias);

    int getNetworkStatus();
    void setNetworkStatus(int networkStatus);


    /**
     * Returns the same interface type that setSocketServiceRef accepts.
     */
    PttRealtimeForegroundService getSocketService();
    void setRxGroupEncryptedNoKey(boolean rxGroupEncryptedNoKey);
    void setRxGroupChannelLabel(String channelLabel);
    void setRxVoiceRemoteGroupKeyId(String remoteKeyId);
    void setActiveVoiceRxEncrypted(boolean voiceRxEncrypted);
    void setActiveVoiceTxEncrypted(boolean voiceTxEncrypted);
    void setRxVoiceGroupTrafficUnencrypted(boolean plainGroupTraffic);
    GroupKeyInventory getGroupKeyInventory();
    boolean isWiredHeadsetWithMicConnected();
    void setWiredHeadsetWithMicConnected(boolean wiredHeadsetWithMicConnected);
    Class<?> getMainActivityClass();
    Class<?> getKeyInventoryActivityClass();
    Class<?> getButtonEventBroadcastReceiverClass();
    /**
     * Builds the clients for the given server address, kept separate from getSocket, which takes
     * no argument.
     */
    Socket initSocket(String targetSocketServer);
    OkHttpClient initHttp(String targetHTTPServer);
    boolean getSocketServiceState();
    void setSocketServiceState(boolean socketServiceState);
    boolean isScanEnabled();
    ProfileManager getProfileManager();
    Socket getSocket();
    String getActiveDmThreadDni();
    boolean isUdpPathAvailable();
    AudioManager getAudioManager();

    /**
     * The two inbound-activity methods are the pair that isSocketSessionStaleWhileConnected relies
     * on for its wall-clock last-inbound time.
     */
    void markSocketInboundActivity();
    long getLastSocketInboundWallMs();

    String getSystemDisplayNameForUi();
}
