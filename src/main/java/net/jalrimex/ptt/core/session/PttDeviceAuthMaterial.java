package net.jalrimex.ptt.core.session;

/** Device credentials and signing operations for handshake and application emits. */
public interface PttDeviceAuthMaterial {

    /**
     * Sent with the chain PEM inside the client_proof payload.
     */
    String getDeviceCertPem();

    String getDeviceCertChainPem();

    /**
     * Placed in the authentication payload and also signed with the socket id.
     */
    String getDni();

    /** Base64 NO_WRAP of the raw ML-DSA public key. */
    String getDsaPublicKeyBase64NoWrap() throws Exception;

    /** Base64 NO_WRAP of the KEM public key. */
    String getKemPublicKeyBase64NoWrap() throws Exception;

    /** Signature over {@code socketId} for the {@code client_proof} emit. */
    String signClientProofForSocketId(String socketId) throws Exception;

    /** Signature over a talkspurt UUID. */
    String signTalkspurtUuid(String talkspurtUuid) throws Exception;

    /** Signature over {@code dni} and {@code socketId} for the {@code authentication} payload. */
    String signAuthenticationChallenge(String dni, String socketId) throws Exception;
}
