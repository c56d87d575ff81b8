/*
 * Server-bound operations of the foreground realtime service: messaging, floor requests, voice
 * send and transmit start and end.
 */
package net.jalrimex.ptt.core.android.realtime;

import org.json.JSONObject;

/**
 * Server-bound operations of the foreground realtime service.
 */
public interface PttRealtimeForegroundService {

    /**
     * The outcome of this request is reported through the given listener's onFloorRequestResult,
     * with its granted flag and reason.
     */
    void emitFloorRequest(JSONObject outgoing, PttFloorRequestListener listener);

    void sendAlert(String toDni);

    void sendDm(String toDni, String plaintext);

    void sendEmailDm(String recipientEmail, String plaintext, String inReplyTo);

    void nudgeReconnect();

    /**
     * The boolean result tells the caller whether the payload was sent.
     */
    boolean sendVoiceOrUdp(JSONObject payload);

    void setUdpTxTalkspurtUuidForFloor(String talkspurtUuid);

    void onTxStart();

    void onTxEnd();
}
