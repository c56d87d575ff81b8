/*
 * Helpers for the socket authentication exchange that use no Android types. They hash the nonce
 * and timestamp string, parse a server_challenge ack into a ServerChallengePayload, and pass it to
 * a ServerTrustPolicy for checking. They also build the authentication and client_proof JSON from
 * signatures and keys the caller supplies. No method here signs anything or keeps state between
 * calls.
 */
package net.jalrimex.ptt.core.protocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure PTT socket helpers (no {@code android.*}).
 */
public final class PttSocketEngine {

    private PttSocketEngine() {
    }

    /**
     * This is plain concatenation with no separator: nonce "ab" and timestamp "12" give "ab12". A
     * null argument becomes the text "null".
     */
    public static String utf8ConcatForAuthenticationSigning(String nonce, String timestampMs) {
        return nonce + timestampMs;
    }

    public static byte[] sha256Utf8AuthenticationChallenge(String nonce, String timestampMs)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Hashes the UTF-8 bytes of that concatenation, giving a 32-byte digest.
        md.update(utf8ConcatForAuthenticationSigning(nonce, timestampMs).getBytes(StandardCharsets.UTF_8));
        return md.digest();
    }

    /**
     * Parses server_challenge ack: cert, certChain, sig, keyId.
     */
    public static ServerChallengePayload parseServerChallenge(Object[] ackArgs) {
        if (ackArgs == null || ackArgs.length < 1 || ackArgs[0] == null) {
            return null;
        }
        try {
            JSONObject payload;
            // The ack argument can be a JSONObject already or any value whose toString is JSON
            // text. Text that fails to parse gives null.
            if (ackArgs[0] instanceof JSONObject) {
                payload = (JSONObject) ackArgs[0];
            } else {
                payload = new JSONObject(ackArgs[0].toString());
            }
            // optString with a null fallback returns null for absent keys. Only a missing or empty
            // cert or sig rejects the ack; certChain and keyId may stay null.
            String cert = payload.optString("cert", null);
            String certChain = payload.optString("certChain", null);
            String sig = payload.optString("sig", null);
            String keyId = payload.optString("keyId", null);
            if (sig == null || sig.isEmpty() || cert == null || cert.isEmpty()) {
                return null;
            }
            return new ServerChallengePayload(cert, certChain, sig, keyId);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Verifies the server challenge ack against the given policy.
     */
    public static boolean verifyServerChallenge(ServerChallengePayload payload, String message, ServerTrustPolicy policy) {
        // A null payload, policy or message returns false without consulting the policy.
        if (payload == null || policy == null || message == null) {
            return false;
        }
        return policy.verifyServerChallenge(payload.certPem, payload.certChainPem, payload.sigB64, message);
    }

    public static JSONObject buildAuthenticationPayload(String dni, String clientPublicKeyB64, String sigB64)
            throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("dni", dni);
        payload.put("pubKey", clientPublicKeyB64);
        payload.put("sig", sigB64);
        return payload;
    }

    public static JSONObject buildPqAuthenticationPayload(String dni, String dsaPublicB64, String kemPublicB64, String sigB64)
            throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("dni", dni);
        payload.put("dsaPub", dsaPublicB64);
        payload.put("kemPub", kemPublicB64);
        payload.put("sig", sigB64);
        // Tags this variant with v set to "pq1". It sends dsaPub and kemPub in place of the single
        // pubKey that buildAuthenticationPayload uses.
        payload.put("v", "pq1");
        return payload;
    }

    /**
     * v1 authentication plus optional JWT.
     */
    public static JSONObject buildAuthenticationPayloadWithJwt(
            String dni, String clientPublicKeyB64, String sigB64, String jwtCompact) throws JSONException {
        JSONObject payload = buildAuthenticationPayload(dni, clientPublicKeyB64, sigB64);
        // The jwt field is added only for a non-empty token; otherwise the result is identical to
        // buildAuthenticationPayload.
        if (jwtCompact != null && jwtCompact.length() > 0) {
            payload.put("jwt", jwtCompact);
        }
        return payload;
    }

    /**
     * Builds client_proof after server_challenge. deviceCert/deviceCertChain omitted when empty.
     */
    public static JSONObject buildClientProofPayload(String sigB64, String deviceCertPem, String deviceCertChainPem)
            throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("sig", sigB64);
        // deviceCertChain is sent only together with deviceCert, so a chain given without a
        // certificate is dropped.
        if (deviceCertPem != null && deviceCertPem.length() > 0) {
            payload.put("deviceCert", deviceCertPem);
            if (deviceCertChainPem != null && deviceCertChainPem.length() > 0) {
                payload.put("deviceCertChain", deviceCertChainPem);
            }
        }
        return payload;
    }
}
