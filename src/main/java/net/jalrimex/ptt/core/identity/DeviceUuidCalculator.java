package net.jalrimex.ptt.core.identity;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Stateless helpers for deriving the stable device UUID from an RSA public key. The UUID
 * is the first 16 hex chars (8 bytes) of SHA-256 over the canonical X.509 SubjectPublicKeyInfo
 * encoding.
 *
 * <p>The derivation normalizes through {@code KeyFactory} first, then encodes back to X.509,
 * and falls back to the raw encoded bytes only if that normalization step fails.
 */
public final class DeviceUuidCalculator {
    private DeviceUuidCalculator() {}

    /**
     * @return a 16-char lowercase hex device UUID derived from {@code pub}, or
     *         null when {@code pub} is null.
     * @throws RuntimeException if the key cannot be encoded or SHA-256 isn't available
     *         (wraps the original exception).
     */
    public static String deriveFromPublicKey(PublicKey pub) {
        if (pub == null) return null;
        try {
            byte[] pubBytes;
            try {
                // Any failure in this normalization, such as a non-RSA key, falls back to
                // pub.getEncoded() instead of failing the derivation.
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PublicKey canonical = kf.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
                pubBytes = canonical.getEncoded();
            } catch (Exception e) {
                pubBytes = pub.getEncoded();
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(pubBytes);
            StringBuilder hex = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                // Masking stops a negative byte from sign-extending, so (byte) 0xAB prints "ab"; 8
                // bytes give exactly 16 chars.
                hex.append(String.format("%02x", hash[i] & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException("Unable to derive device UUID", e);
        }
    }
}
