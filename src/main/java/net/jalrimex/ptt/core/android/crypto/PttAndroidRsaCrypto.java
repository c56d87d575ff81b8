/*
 * Chooses a JCA provider for RSA-OAEP (SHA-1, MGF1) ciphers and SHA256withRSA signatures. With no
 * key, it returns an instance from the first registered provider other than Conscrypt that offers
 * the algorithm, falling back to the default lookup. With a key, it probes each provider by
 * initialising a throwaway instance with that key and returns a fresh instance from the first
 * provider that accepts it. isAndroidKeyStoreKey decides when the AndroidKeyStore providers are
 * tried first and when Conscrypt is skipped. Every returned object comes straight from
 * getInstance, so callers must still call init or initSign themselves.
 */
package net.jalrimex.ptt.core.android.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Centralizes RSA provider selection for Android compatibility.
 */
public final class PttAndroidRsaCrypto {
    private static final String RSA_OAEP = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String SHA256_RSA = "SHA256withRSA";
    private static final String CONSCRYPT_NAME = "Conscrypt";

    private PttAndroidRsaCrypto() {
    }

    public static Cipher rsaOaepCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return rsaOaepCipherForKey(null);
    }

    /**
     * For a keystore-backed key, tries the AndroidKeyStoreBCWorkaround provider, then
     * AndroidKeyStore, ignoring lookup failures; if both fail it continues to the probing loop
     * below rather than throwing.
     */
    public static Cipher rsaOaepCipherForKey(PrivateKey key) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (key != null && isAndroidKeyStoreKey(key)) {
            try {
                return Cipher.getInstance(RSA_OAEP, "AndroidKeyStoreBCWorkaround");
            } catch (NoSuchProviderException | NoSuchAlgorithmException | NoSuchPaddingException ignored) {
            }
            try {
                return Cipher.getInstance(RSA_OAEP, "AndroidKeyStore");
            } catch (NoSuchProviderException | NoSuchAlgorithmException | NoSuchPaddingException ignored) {
            }
        }
        if (key == null) {
            // Without a key there is nothing to probe, so the first provider other than Conscrypt
            // that supplies the transformation wins; the final getInstance leaves the choice to
            // the default lookup, which does not skip Conscrypt, or throws.
            for (Provider provider : Security.getProviders()) {
                if (CONSCRYPT_NAME.equals(provider.getName())) {
                    continue;
                }
                try {
                    return Cipher.getInstance(RSA_OAEP, provider.getName());
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException ignored) {
                }
            }
            return Cipher.getInstance(RSA_OAEP);
        }
        for (Provider provider : Security.getProviders()) {
            // Conscrypt is skipped only for keystore-backed keys; any other key may still end up
            // with Conscrypt.
            if (CONSCRYPT_NAME.equals(provider.getName()) && isAndroidKeyStoreKey(key)) {
                continue;
            }
            try {
                // The decrypt-mode init only tests whether this provider accepts the key, and any
                // exception moves on to the next provider; a new uninitialised instance is
                // returned so the caller picks the mode.
                Cipher cipher = Cipher.getInstance(RSA_OAEP, provider.getName());
                cipher.init(Cipher.DECRYPT_MODE, key);
                return Cipher.getInstance(RSA_OAEP, provider.getName());
            } catch (Exception ignored) {
            }
        }
        return Cipher.getInstance(RSA_OAEP);
    }

    public static boolean isAndroidKeyStoreKey(PrivateKey key) {
        if (key == null) {
            return false;
        }
        // A key with no encoding format is treated as keystore-backed without checking its class;
        // otherwise the class name must contain one of the two markers.
        if (key.getFormat() == null) {
            return true;
        }
        String className = key.getClass().getName();
        return className != null
                && (className.contains("android.security") || className.contains("AndroidKeyStore"));
    }

    public static Signature rsaSha256Signature() throws NoSuchAlgorithmException {
        return rsaSha256SignatureForKey(null);
    }

    public static Signature rsaSha256SignatureForKey(PrivateKey key) throws NoSuchAlgorithmException {
        if (key == null) {
            for (Provider provider : Security.getProviders()) {
                if (CONSCRYPT_NAME.equals(provider.getName())) {
                    continue;
                }
                try {
                    return Signature.getInstance(SHA256_RSA, provider.getName());
                } catch (NoSuchAlgorithmException | NoSuchProviderException ignored) {
                }
            }
            return Signature.getInstance(SHA256_RSA);
        }
        for (Provider provider : Security.getProviders()) {
            if (CONSCRYPT_NAME.equals(provider.getName()) && isAndroidKeyStoreKey(key)) {
                continue;
            }
            try {
                Signature probe = Signature.getInstance(SHA256_RSA, provider.getName());
                // Same probing as the cipher path, but only lookup failures and
                // InvalidKeyException are caught, so any other exception from initSign reaches the
                // caller.
                probe.initSign(key);
                return Signature.getInstance(SHA256_RSA, provider.getName());
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException ignored) {
            }
        }
        return Signature.getInstance(SHA256_RSA);
    }
}
