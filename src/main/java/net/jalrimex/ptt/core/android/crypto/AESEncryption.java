/*
 * Builds AES keys and runs AES encryption in two modes: GCM with a 12-byte IV and a 128-bit tag,
 * and CBC with PKCS5 padding whose output is Base64 text. Keys come either from PBKDF2-HMAC-SHA1
 * over a password and salt, giving 16 bytes for the 128-bit variant and 32 for the 256-bit one, or
 * straight from 32 raw bytes. Every call builds its own Cipher, so no cipher state is shared
 * between calls. The GCM helpers get theirs through gcmCipher, which prefers the Conscrypt
 * provider. Callers must give each GCM encryption under one key a fresh IV, such as one from
 * getIVSecureRandomGCM.
 */
package net.jalrimex.ptt.core.android.crypto;

import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.PttAndroidBase64;

public class AESEncryption {

    private static final String TAG = "AESEncryption";
    private static final String CONSCRYPT = "Conscrypt";
    private static final String CIPHER_CBC = "AES/CBC/PKCS5Padding";
    private static final String CIPHER_GCM = "AES/GCM/NoPadding";
    private static final String PBKDF2_ALGO = "PBKDF2WithHmacSHA1";
    private static final int KEY_SIZE_128 = 128;
    private static final int KEY_SIZE_256 = 256;
    private static final int PBKDF2_ITERATIONS_128 = 10;
    private static final int PBKDF2_ITERATIONS_256 = 100;
    /**
     * Public so that callers can split a stored IV from the bytes that follow it; MessageCrypto
     * slices wrapped secrets at this offset.
     */
    public static final int GCM_IV_LENGTH = 12;
    /**
     * With a 128-bit tag, GCM output is always 16 bytes longer than its input, e.g. 100 plaintext
     * bytes give 116.
     */
    private static final int GCM_TAG_LENGTH_BITS = 128;

    public static byte[] getIVSecureRandomGCM(final String cipher) { // arg doubtless not needed
        SecureRandom r = new SecureRandom();

        byte[] iv = new byte[GCM_IV_LENGTH];
        r.nextBytes(iv);
        return iv;
    }

    @Deprecated
    public static byte[] getIVSecureRandom(final String cipher)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        SecureRandom r = SecureRandom.getInstance("SHA1PRNG");

        // Sized to one cipher block; for AES/CBC that is 16 bytes.
        byte[] iv = new byte[Cipher.getInstance(cipher).getBlockSize()];
        r.nextBytes(iv);
        return iv;
    }

    public static SecretKeySpec generateSecretKeySpec(final String password, final String salt)
            throws Exception {
        // getRaw returns 16 bytes, giving an AES-128 key. On failure it returns an empty array,
        // which the SecretKeySpec constructor rejects with IllegalArgumentException, so the error
        // reaches the caller here.
        return new SecretKeySpec(getRaw(password, salt), "AES");
    }

    public static SecretKeySpec generateSecretKeySpec256(final String password, final String salt)
            throws Exception {
        // Takes 32 bytes from getRaw256. The same password and salt always derive the same key,
        // which is how MessageCrypto rebuilds the key on decryption.
        return new SecretKeySpec(getRaw256(password, salt), "AES");
    }

    /** AES-256 key material as raw bytes (e.g. ML-KEM shared secret). */
    public static SecretKeySpec keySpecFromRawBytes(byte[] keyBytes) {
        // Any length other than 32 is refused before a cipher is built, so a short secret or an
        // empty array fails early.
        if (keyBytes == null || keyBytes.length != 32) {
            throw new IllegalArgumentException("AES-256 requires 32-byte key");
        }
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static byte[] encryptGcm256(SecretKeySpec key, byte[] iv, byte[] aad, byte[] plaintext) throws Exception {
        Cipher cipher = gcmCipher();
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
        // Null and empty AAD are treated alike; GCM adds nothing for empty AAD, so data sealed
        // with one opens with the other.
        if (aad != null && aad.length > 0) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(plaintext);
    }

    public static byte[] decryptGcm256(SecretKeySpec key, byte[] iv, byte[] aad, byte[] ciphertext) throws Exception {
        Cipher cipher = gcmCipher();
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
        if (aad != null && aad.length > 0) {
            cipher.updateAAD(aad);
        }
        // If the key, IV, AAD or ciphertext differ from those used to encrypt, doFinal throws
        // AEADBadTagException and gives back no plaintext.
        return cipher.doFinal(ciphertext);
    }

    /**
     * Resolve AES/GCM cipher preferring Conscrypt; falls back to the default
     * provider (with an error log) when Conscrypt is not available.
     */
    private static Cipher gcmCipher() throws Exception {
        try {
            return Cipher.getInstance(CIPHER_GCM, CONSCRYPT);
        } catch (Exception e) {
            Log.e(TAG,
                "Conscrypt not available for AES/GCM - falling back to default. "
                + "Ensure PTTClientApplication.onCreate() ran before any crypto call.", e);
            return Cipher.getInstance(CIPHER_GCM);
        }
    }

    /**
     * Legacy AES/CBC encryption with the given IV. The result is the
     * Base64-encoded (default flags) ciphertext.
     */
    public static byte[] encrypt(final SecretKeySpec key, final byte[] iv, byte[] data) throws Exception {
        Log.d(TAG, "encrypt (legacy CBC)");
        final Cipher cipher = Cipher.getInstance(CIPHER_CBC);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        final byte[] bytes = cipher.doFinal(data);
        return PttAndroidBase64.encodeDefaultBytes(bytes);
    }

    /**
     * Legacy AES/CBC decryption of Base64-encoded (default flags) ciphertext
     * with the given IV.
     */
    public static byte[] decrypt(final SecretKeySpec key, final byte[] iv, byte[] encryptedData) throws Exception {
        Log.d(TAG, "decrypt (legacy CBC)");
        // The input must be the Base64 text that encrypt returned, with the same key and IV.
        encryptedData = PttAndroidBase64.decodeDefaultBytes(encryptedData);
        final Cipher cipher = Cipher.getInstance(CIPHER_CBC);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(encryptedData);
    }

    private static byte[] getRaw(final String password, final String salt) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_ALGO);
            // salt.getBytes() uses the platform default charset. Asking for 128 bits makes
            // getEncoded return 16 bytes.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(),
                    PBKDF2_ITERATIONS_128, KEY_SIZE_128);
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            Log.e(TAG, "getRaw failed", e);
            return new byte[0];
        }
    }

    private static byte[] getRaw256(final String password, final String salt) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_ALGO);
            // Differs from getRaw only in iteration count and length; asking for 256 bits returns
            // 32 bytes.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(),
                    PBKDF2_ITERATIONS_256, KEY_SIZE_256);
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            Log.e(TAG, "getRaw256 failed", e);
            return new byte[0];
        }
    }
}
