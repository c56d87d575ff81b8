/*
 * Immutable holder for a server challenge's PEM certificate, PEM chain, base64 signature and key
 * id. Values are stored as given, and null is allowed.
 */
package net.jalrimex.ptt.core.protocol;

public final class ServerChallengePayload {
    public final String certPem;
    public final String certChainPem;
    public final String sigB64;
    public final String keyId;

    public ServerChallengePayload(String certPem,
                                  String certChainPem,
                                  String sigB64,
                                  String keyId) {
        this.certPem = certPem;
        this.certChainPem = certChainPem;
        this.sigB64 = sigB64;
        this.keyId = keyId;
    }
}
