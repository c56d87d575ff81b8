package net.jalrimex.ptt.core.protocol;

/**
 * Abstraction over server challenge verification.
 */
public interface ServerTrustPolicy {
    /**
     * @return true if the server challenge signature is valid.
     */
    boolean verifyServerChallenge(String certPem,
            String certChainPem,
            String sigB64,
            String message);
}
