package net.jalrimex.ptt.core.android.service;
import android.app.Service;
import android.util.Log;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.AEADBadTagException;
import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.AESEncryption;
import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.service.opus.OpusDecoder;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.core.protocol.VoiceV2Routing;
import net.jalrimex.ptt.core.voice.PrivateVoiceRxKeyStore;
import net.jalrimex.ptt.core.voice.VoicePendingPrivateFrame;
import net.jalrimex.ptt.core.voice.VoiceRxDecryptCiphertextResult;
import org.json.JSONObject;

public class SocketService extends Service implements PttRealtimeForegroundService {
    private long lastRXMessage = 0L;
    private long lastRXMessageThreshold = 2 * 1000L;
    private CallLogHandler callLogHandler;
    private OpusDecoder opusDecoder;
    private TalkgroupHandler talkgroupHandler;


    private int activeRXPriority = 999;
    private int activeRXTGID = -1;
    private String activeVoiceRouteKey = "";

    /** RX へ渡す復号 Opus/エンベロープ値 */
    private static final class VoiceV2DecodeResult {
        final boolean earlyReturn;
        final byte[] decoded;

        VoiceV2DecodeResult(boolean earlyReturn, byte[] decoded) {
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

    /** v2 個人用: ML-KEM セッション鍵の一時保存 + 送信元別の保留キュー (srcUUID キー) */
    private final PrivateVoiceRxKeyStore mPrivateVoiceRxKeyStore = new PrivateVoiceRxKeyStore();

    /**
     * v2 グループ・ブロードキャスト用の TG 鍵。
     * {@link PrivateVoiceRxKeyStore} とは独立させ、{@code voicePeerKey} で引く。
     */
    private final ConcurrentHashMap<String, SecretKeySpec> groupRxKeyByPeer = new ConcurrentHashMap<>();

    /** 受信フレームの解析結果から復号経路（グループ鍵・復号ルーター・平文）を分岐する */
    private VoiceV2DecodeResult voiceV2DecodePayloadOrReturn(VoiceV2RxFrame frame, JSONObject voiceData, String channelType) {
        PttSocketServiceApplication application = (PttSocketServiceApplication) SocketService.this.getApplication();
        byte[] iv = frame.iv;
        byte[] voice_data = frame.voice_data;
        String tgType = frame.tgType;
        String voicePeerKey = frame.voicePeerKey;
        int seq = frame.seq;
        String keyField = frame.keyField;
        VoiceV2Envelope.VoiceV2MediaFields mf = frame.mf;
        VoiceV2Routing.ParsedVoiceRoute vr = frame.vr;

        if (iv == null || iv.length <= 0) {
            return handleVoiceV2PlaintextOrReturn(frame, application);
        }
        if (isGroupOrBroadcastVoice(tgType)) {
            application.setRxVoiceGroupTrafficUnencrypted(false);
        }
        SecretKeySpec groupRx = groupRxKeyByPeer.get(voicePeerKey);
        if (groupRx != null) {
            /** グループ: voicePeerKey に対応するグループ鍵で GCM 復号 */
            if (iv.length != 12) {
                Log.d("SocketService", "[v2-rx] return: group iv len");
                return new VoiceV2DecodeResult(true, null);
            }
            try {
                byte[] decoded = AESEncryption.decryptGcm256(groupRx, iv,
                        ("tg:" + VoiceV2Routing.voiceAadSuffixFromEnv(voiceData)).getBytes(StandardCharsets.UTF_8),
                        voice_data);
                return new VoiceV2DecodeResult(false, decoded);
            } catch (AEADBadTagException e) {
                Log.d("SocketService", "[v2-rx] group GCM discard");
                if (isGroupOrBroadcastVoice(tgType)) {
                    signalGroupBroadcastEncryptedNoKeyBusy(application);
                }
                return new VoiceV2DecodeResult(true, null);
            } catch (Exception e) {
                Log.e("SocketService", "[v2] group decrypt failed", e);
                if (isGroupOrBroadcastVoice(tgType)) {
                    signalGroupBroadcastEncryptedNoKeyBusy(application);
                }
                return new VoiceV2DecodeResult(true, null);
            }
        }

        VoiceRxDecryptCiphertextResult routed;
        try {
            routed = mVoiceRxDecryptRouter.decryptCiphertextBranch(voiceData, channelType, mf, vr, voice_data, iv, keyField,
                    voicePeerKey, tgType, seq);
        } catch (Exception e) {
            Log.e("SocketService", "[v2] decrypt router failed", e);
            return new VoiceV2DecodeResult(true, null);
        }
        if (routed.status == VoiceRxDecryptCiphertextResult.Status.EARLY_RETURN) {
            return new VoiceV2DecodeResult(true, null);
        }
        return new VoiceV2DecodeResult(false, routed.opusPayload);
    }

    /** {@link #voiceV2DecodePayloadOrReturn} の平文 Opus ブランチ */
    private VoiceV2DecodeResult handleVoiceV2PlaintextOrReturn(VoiceV2RxFrame frame, PttSocketServiceApplication application) {
        int seq = frame.seq;
        String tgType = frame.tgType;
        byte[] voice_data = frame.voice_data;
        /** 平文（暗号化なし） */
        Log.d("SocketService", "[v2-rx] unencrypted path seq=" + seq);
        if (isGroupOrBroadcastVoice(tgType)) {
            application.setRxVoiceGroupTrafficUnencrypted(true);
            application.setRxVoiceRemoteGroupKeyId("");
        }
        try {
            byte[] decoded = PttAndroidBase64.decodeDefaultBytes(voice_data);
            Log.d("SocketService", "[v2-rx] decodeVoice ok seq=" + seq + " decoded.len=" + (decoded != null ? decoded.length : 0));
            return new VoiceV2DecodeResult(false, decoded);
        } catch (Exception e) {
            Log.e("SocketService", "[v2] decodeVoice failed", e);
            Log.d("SocketService", "[v2-rx] return: decodeVoice exception");
            return new VoiceV2DecodeResult(true, null);
        }
    }

    /** Opus → PCM: decode → playbackQueue → RXTask */
    private void enqueueVoiceV2PcmAndStartRx(int voiceEncoding, int voiceSeq, byte[] publicVersion, PttSocketServiceApplication application) {
        if (opusDecoder != null && !opusDecoder.isReleased() && playbackQueue != null) {
            byte[] pcm = opusDecoder.decodeToByteArray(publicVersion, false);
            if (pcm != null) {
                application.setRxGroupEncryptedNoKey(false);
                PlaybackFrame frame = new PlaybackFrame(pcm, voiceEncoding);
                boolean offered = playbackQueue.offer(frame);
                if (!offered) {
                    playbackQueue.poll();
                    offered = playbackQueue.offer(frame);
                }
                Log.d("SocketService", "[v2-rx] opus seq=" + voiceSeq + " pcm.len=" + pcm.length + " queueOffer=" + offered + " encoding=" + voiceEncoding);
            } else {
                Log.d("SocketService", "[v2-rx] opus seq=" + voiceSeq + " decodeToByteArray=null decoded.len=" + (publicVersion != null ? publicVersion.length : 0));
            }
        } else {
            Log.d("SocketService", "[v2-rx] opus skip seq=" + voiceSeq + " opusDecoder=" + (opusDecoder != null) + " released=" + (opusDecoder != null && opusDecoder.isReleased()) + " playbackQueue=" + (playbackQueue != null));
        }
        if (!((PttSocketServiceApplication) getApplication()).getRxStatus()) {
            new RXTask().execute();
        }
    }

    /**
     * 送信元の秘密鍵情報から復号鍵を導出して保存し、保留中の暗号化フレームを順に処理する。
     */
    private void deriveAndFlush(String srcUUID) {
        try {
            JSONObject senderSecretKey = mPrivateVoiceRxKeyStore.optSecretKey(srcUUID);
            if (senderSecretKey == null) {
                Log.e("SocketService", "[v2] deriveAndFlush: no secretKey for srcUUID=" + srcUUID);
                mPrivateVoiceRxKeyStore.setDerivationInProgress(srcUUID, false);
                return;
            }
            /** pqKey フィールド（Base64 の生鍵）を優先使用し、
             *  なければ password+salt からの導出にフォールバック。 */
            String pqKeyBase64 = senderSecretKey.optString("pqKey", "");
            javax.crypto.spec.SecretKeySpec decryptKey;
            if (!pqKeyBase64.isEmpty()) {
                decryptKey = AESEncryption.keySpecFromRawBytes(PttAndroidBase64.decodeNoWrap(pqKeyBase64));
            } else {
                decryptKey = AESEncryption.generateSecretKeySpec256(
                        senderSecretKey.optString("password", ""),
                        senderSecretKey.optString("salt", ""));
            }
            mPrivateVoiceRxKeyStore.putDerivedKey(srcUUID, decryptKey);
            mPrivateVoiceRxKeyStore.setDerivationInProgress(srcUUID, false);
            ConcurrentLinkedQueue<JSONObject> pending = mPrivateVoiceRxKeyStore.getPendingEncrypted(srcUUID);
            if (pending != null) {
                boolean isFirst = true;
                JSONObject frame;
                while ((frame = pending.poll()) != null) {
                    decryptAndEnqueueOneFrame(frame, decryptKey, isFirst);
                    isFirst = false;
                }
                mPrivateVoiceRxKeyStore.removePendingEncrypted(srcUUID);
            }
        } catch (Exception e) {
            Log.e("SocketService", "[v2] deriveAndFlush failed srcUUID=" + srcUUID, e);
            mPrivateVoiceRxKeyStore.setDerivationInProgress(srcUUID, false);
        }
    }

    /**
     * 1 フレームを復号鍵で復号して playbackQueue に投入。
     * 先頭フレームでは受信優先度の仲裁・受信表示・通話履歴の登録も行う。
     */
    private void decryptAndEnqueueOneFrame(JSONObject voiceData, javax.crypto.spec.SecretKeySpec decryptKey, boolean isFirst) {
        try {
            VoiceV2Envelope.VoiceV2MediaFields mf = VoiceV2Envelope.parseMediaFields(voiceData);
            VoiceV2Routing.ParsedVoiceRoute vr = VoiceV2Routing.parseVoiceRouteFromEnv(voiceData);
            if (vr == null) {
                return;
            }
            String channelType = vr.routeKey();
            String voicePeerKey = VoiceV2Routing.voicePeerKeyFromEnv(voiceData);

            int src = mf.src;
            String tgType = mf.tgType;
            int voiceEncoding = mf.encoding;
            byte[] payload = mf.hasPayload() ? PttAndroidBase64.decodeNoWrap(mf.payloadB64) : null;
            byte[] iv = mf.ivB64 != null && mf.ivB64.length() > 0 ? PttAndroidBase64.decodeNoWrap(mf.ivB64) : null;
            if (payload == null || iv == null || iv.length != 12) {
                return;
            }
            int sourceDevice = src >= 0 ? src : -1;

            if (isFirst) {
                PttSocketServiceApplication application = (PttSocketServiceApplication) SocketService.this.getApplication();
                String myDniSnapshot = application.getMyDni();
                int priority;
                if (vr.routeDni != null && vr.routeDni.equals(myDniSnapshot)) {
                    priority = 1;
                } else if ((vr.routeGroup >= 0
                        && vr.routeGroup == application.getTargetTGID()
                        && application.getTargetPeerDni().isEmpty())
                        || (vr.routeDni != null && vr.routeDni.equals(application.getTargetPeerDni()))) {
                    priority = 2;
                } else {
                    if (application.isScanEnabled() && vr.routeGroup >= 0) {
                        Talkgroup tg = talkgroupHandler.getTalkgroup(vr.routeGroup);
                        if (tg != null && tg.isScan()) {
                            priority = 3;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }

                int tgidFromGroup = vr.routeHashId();
                boolean shouldPlay = true;
                if (System.currentTimeMillis() - lastRXMessage < lastRXMessageThreshold) {
                    if (priority < activeRXPriority) {
                        activeRXPriority = priority;
                        activeRXTGID = tgidFromGroup;
                        activeVoiceRouteKey = channelType;
                        if (playbackQueue != null) {
                            playbackQueue.clear();
                        }
                        updateActivityFragment();
                    } else if (priority == activeRXPriority) {
                        if (!channelType.equals(activeVoiceRouteKey)) {
                            shouldPlay = false;
                        }
                    } else {
                        shouldPlay = false;
                    }
                } else {
                    activeRXPriority = priority;
                    activeRXTGID = tgidFromGroup;
                    activeVoiceRouteKey = channelType;
                }

                if (shouldPlay) {
                    lastRXMessage = System.currentTimeMillis();
                    application.setLastRXMessage(lastRXMessage);
                    applyRxDestinationLabels(application, vr, myDniSnapshot, voicePeerKey, mf.srcDniDigits, sourceDevice, tgType);
                    tgidFromGroup = vr.routeHashId();
                    if (!application.getRxStatus()) {
                        if (application.getPTTCallChirpEnabled()) {
                            try {
                                playProfileTone("TONE_PTT_RX_BEGIN", 36, 150);
                                playVibration("TONE_PTT_RX_BEGIN", 150L);
                            } catch (Exception e) {
                                Log.d("SocketService", "ex:" + e.toString());
                            }
                        }
                        int chan = (int) (System.currentTimeMillis() & 0x7fffffffL);
                        callLogHandler.addCallLog(buildRxCallLog(chan, 0, 0, application.getRXDestinationTGID(),
                                System.currentTimeMillis() / 1000L, application.getRXDestinationTGType(), voiceData));
                    }
                } else {
                    return;
                }
            }

            byte[] publicVersion = AESEncryption.decryptGcm256(decryptKey, iv,
                    ("tg:" + VoiceV2Routing.voiceAadSuffixFromEnv(voiceData)).getBytes(StandardCharsets.UTF_8),
                    payload);
            if (publicVersion == null) return;

            ((PttSocketServiceApplication) getApplication()).setActiveVoiceRxEncrypted(true);
            if (opusDecoder != null && !opusDecoder.isReleased() && playbackQueue != null) {
                byte[] pcm = opusDecoder.decodeToByteArray(publicVersion, false);
                if (pcm != null) {
                    ((PttSocketServiceApplication) getApplication()).setRxGroupEncryptedNoKey(false);
                    PlaybackFrame frame = new PlaybackFrame(pcm, voiceEncoding);
                    if (!playbackQueue.offer(frame)) {
                        playbackQueue.poll();
                        playbackQueue.offer(frame);
                    }
                }
            }
            if (isFirst && !((PttSocketServiceApplication) getApplication()).getRxStatus()) {
                new RXTask().execute();
            }
        } catch (Exception e) {
            Log.e("SocketService", "[v2] decryptAndEnqueueOneFrame failed", e);
        }
    }

    /** 送信者から ML-KEM セッション鍵を受信・処理する */
    private boolean handleSessionKeyV2(String srcUUID, String keyField, int talkspurt) {
        if (keyField != null && keyField.startsWith("GRP:v1:")) {
            return true;
        }
        String[] parts = keyField.split("\\|", 2);
        if (parts.length < 2) {
            Log.w("SocketService", "[v2-rx] keyField missing signature part srcUUID=" + srcUUID);
            return false;
        }
        String kemCtBase64 = parts[0];
        String sigBase64 = parts[1];
        try {
            byte[] kemCiphertext = PttAndroidBase64.decodeNoWrap(kemCtBase64);
            /** ML-DSA 公開鍵を送信者コンタクトから取得して署名検証 */
            Talkgroup senderContact =
                    talkgroupHandler != null ? talkgroupHandler.getTalkgroupByDeviceUUID(srcUUID) : null;
            if (senderContact != null && senderContact.getDsaPublicKey() != null
                    && !senderContact.getDsaPublicKey().isEmpty()) {
                byte[] dsaPublicKey = PttAndroidBase64.decodeNoWrap(senderContact.getDsaPublicKey());
                byte[] signature = PttAndroidBase64.decodeNoWrap(sigBase64);
                boolean dsaOk = PttPQCrypto.mlDsaVerify(dsaPublicKey, kemCiphertext, signature);
                if (!dsaOk) {
                    Log.e("SocketService", "[v2-rx] ML-DSA sig invalid srcUUID=" + srcUUID);
                    return false;
                }
            } else {
                Log.w("SocketService", "[v2-rx] no DSA public key for sender srcUUID=" + srcUUID + "; skipping sig verify");
            }
            /** ML-KEM 秘密鍵でカプセル化解除 → 共有シークレットを pqKey として
             *  PrivateVoiceRxKeyStore（srcUUID キー）に保存する。
             */
            PttSocketServiceApplication application = (PttSocketServiceApplication) getApplication();
            byte[] sharedSecret = PttPQCrypto.mlKemDecapsulate(application.getMyKemPrivKey(), kemCiphertext);
            JSONObject tempMasterKeyEntry = new JSONObject();
            tempMasterKeyEntry.put("pqKey", PttAndroidBase64.encodeNoWrap(sharedSecret));
            mPrivateVoiceRxKeyStore.applySessionKeyStored(srcUUID, tempMasterKeyEntry, talkspurt);
            Log.d("SocketService", "[v2-rx] ML-KEM session key stored srcUUID=" + srcUUID + " talkspurt=" + talkspurt);
            /** 鍵待ちで保留していた個人音声フレームを処理 */
            drainPendingPrivateVoiceAfterSessionKey(srcUUID);
            return true;
        } catch (Exception e) {
            Log.e("SocketService", "ML-KEM session key decapsulation failed from srcUUID=" + srcUUID, e);
            return false;
        }
    }

    /** 保留済みの個人音声フレームを処理（handleSessionKeyV2 から呼ぶ） */
    private void drainPendingPrivateVoiceAfterSessionKey(String srcUUID) {
        ConcurrentLinkedQueue<VoicePendingPrivateFrame> queue =
                mPrivateVoiceRxKeyStore.getPrivatePendingQueue(srcUUID);
        if (queue == null) return;
        VoicePendingPrivateFrame pending;
        while ((pending = queue.poll()) != null) {
            /** 保留時のエンベロープと転送種別で handleVoiceDataV2 を再呼び出し */
            handleVoiceDataV2(pending.envelope, pending.voiceTransport);
        }
    }

    public void updateNetworkStatus(int status) {
        Log.d("SocketService", "updateNetworkStatus()");
        ((PttSocketServiceApplication) this.getApplication()).setNetworkStatus(status);
    }

    private String hostAppLabel() {
        CharSequence lab = getApplicationInfo().loadLabel(getPackageManager());
        if (lab != null && lab.length() > 0) {
            return lab.toString();
        }
        return "Network Radio";
    }

    /** 常駐通知用の第2行: システム（コア）の表示名。空ならホストの applicationLabel */
    private String foregroundNotificationSubtitle() {
        String sys = ((PttSocketServiceApplication) getApplication()).getSystemDisplayNameForUi();
        if (sys != null && sys.length() > 0) {
            return sys;
        }
        return hostAppLabel();
    }

    /**
     * 自端末の DNI が有効（16 桁）なら自分のトークグループへ反映する。
     */
    private void ensureMyTalkgroupReflectsDni() {
        PttSocketServiceApplication application = (PttSocketServiceApplication) getApplication();
        String dni = application.getMyDni();
        if (dni != null && dni.length() == 16 && DniCalculator.isValid(dni)) {
            updateMyTalkgroup(-999, dni);
        }
    }


}
