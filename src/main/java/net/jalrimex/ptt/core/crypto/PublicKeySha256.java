/*
 * Turns a Base64 public key into the hex SHA-256 of its bytes and reports any failure as null
 * rather than throwing, so callers need no exception handling.
 */
package net.jalrimex.ptt.core.crypto;

import java.security.MessageDigest;

import net.jalrimex.ptt.core.util.Rfc4648Base64;

/**
 * SHA-256 of a public key as announced in call setups: the digest of the Base64-decoded key bytes
 * (DER), as 64 lowercase hex characters.
 */
public final class PublicKeySha256 {
    private PublicKeySha256() {
    }

    /**
     * Whitespace in the Base64 text is ignored. Null, empty or undecodable input gives null.
     */
    public static String sha256HexForPublicKey(String publicKeyBase64) {
        if (publicKeyBase64 == null) {
            return null;
        }
        try {
            // Stripping every \s first lets line-wrapped Base64, such as a PEM body, decode.
            byte[] der = Rfc4648Base64.decode(publicKeyBase64.replaceAll("\\s", ""));
            if (der.length == 0) {
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
            StringBuilder sb = new StringBuilder(64);
            for (byte b : digest) {
                // Each of the 32 digest bytes gives two lowercase hex characters, which is why the
                // builder is sized for 64.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
