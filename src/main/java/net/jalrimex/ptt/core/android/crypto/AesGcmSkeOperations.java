/*
 * Adapts the SkeAesGcm256 interface to AESEncryption. Each call turns raw key bytes into an AES
 * key spec, which throws IllegalArgumentException unless there are exactly 32 bytes, then runs
 * AES-256-GCM with the given IV and AAD. It holds no state, so the single INSTANCE can be shared.
 */
package net.jalrimex.ptt.core.android.crypto;

import net.jalrimex.ptt.core.crypto.SkeAesGcm256;

/**
 * Delegates to {@link AESEncryption} with Conscrypt-backed AES-GCM.
 */
public final class AesGcmSkeOperations implements SkeAesGcm256 {

    public static final AesGcmSkeOperations INSTANCE = new AesGcmSkeOperations();

    private AesGcmSkeOperations() {
    }

    @Override
    public byte[] encryptGcm256(byte[] keyBytes, byte[] iv, byte[] aad, byte[] plaintext) throws Exception {
        return AESEncryption.encryptGcm256(AESEncryption.keySpecFromRawBytes(keyBytes), iv, aad, plaintext);
    }

    @Override
    public byte[] decryptGcm256(byte[] keyBytes, byte[] iv, byte[] aad, byte[] ciphertext) throws Exception {
        return AESEncryption.decryptGcm256(AESEncryption.keySpecFromRawBytes(keyBytes), iv, aad, ciphertext);
    }
}
