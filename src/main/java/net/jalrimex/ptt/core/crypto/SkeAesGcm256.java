/*
 * Two operations that take the same key, IV and AAD. Decrypt expects the output of encrypt, and
 * both may throw any Exception.
 */
package net.jalrimex.ptt.core.crypto;

/**
 * AES-256-GCM used by the UDP SKE envelope: 12-byte IV, 128-bit tag appended to the ciphertext.
 */
public interface SkeAesGcm256 {

    byte[] encryptGcm256(byte[] key32, byte[] iv, byte[] aad, byte[] plaintext) throws Exception;

    byte[] decryptGcm256(byte[] key32, byte[] iv, byte[] aad, byte[] ciphertextWithTag) throws Exception;
}
