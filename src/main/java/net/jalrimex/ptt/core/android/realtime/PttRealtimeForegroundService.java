package net.jalrimex.ptt.core.android.realtime;

import org.json.JSONObject;

/**
 * Server-bound operations of the foreground realtime service.
 */
public interface PttRealtimeForegroundService {

    /**
     * The listener is given the grant outcome for this outgoing request.
     */
    void emitFloorRequest(JSONObject outgoing, PttFloorRequestListener listener);

    void sendAlert(String message);

    void sendDm(String targetDni, String base64EncryptedPayload);

    void sendEmailDm(String dni, String subject, String encryptedPayload);

    void nudgeReconnect();

    boolean sendVoiceOrUdp(JSONObject payload);

    void setUdpTxTalkspurtUuidForFloor(String talkspurtUuid);

    /**
     * onTxStart and onTxEnd are a pair that bracket one transmission.
     */
    void onTxStart();

    void onTxEnd();
}
