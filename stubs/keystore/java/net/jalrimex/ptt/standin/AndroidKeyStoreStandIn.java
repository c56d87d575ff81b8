/*
 * Stand-in for the platform's "AndroidKeyStore" JCA provider, which the Robolectric host lacks.
 * Only what GroupKeyInventory uses: a KeyStore that keeps secret keys by alias in memory, and an
 * AES KeyGenerator that takes a KeyGenParameterSpec and stores the new key under its alias, as
 * the platform's does, and AES/GCM for those keys. As on the platform, a key's material never
 * leaves the store, and a key that requires randomized encryption (the default) refuses an IV
 * given by the caller on encrypt. The keys stay in memory until uninstall.
 */
package net.jalrimex.ptt.standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {

    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "stand-in for the platform keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("Cipher.AES/GCM/NoPadding", GcmCipher.class.getName());
    }

    /** Adds the provider last, so it serves only what is asked of it by name. */
    public static void install() {
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Takes the provider out and forgets its keys, so the next test's device has none. */
    public static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
        KEYS.clear();
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Always null in this stub; the platform keystore gives the creation date of an existing
         * entry.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Importing any key throws here, unlike the platform keystore, which takes imported
         * private and secret keys.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        /**
         * Throws here, unlike the platform keystore, which stores trusted certificate entries; so
         * no entry is ever a certificate entry below.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Does nothing here, while the platform keystore cannot be written to a stream and throws
         * UnsupportedOperationException.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        /**
         * The stream is ignored here, while the platform keystore throws IllegalArgumentException
         * for a non-null one.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other spec type fails here with ClassCastException, where the platform generator
            // throws InvalidAlgorithmParameterException.
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(raw);
            // Only the randomized-encryption flag is kept; unlike the platform, the spec's
            // purposes, block modes and authentication rules are not enforced on later use.
            SecretKey key = new StoredKey(raw, spec.isRandomizedEncryptionRequired());
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    /** A key of the store: like the platform's, it shows no material (getEncoded is null). */
    private static final class StoredKey implements SecretKey {
        final byte[] raw;
        final boolean randomizedEncryption;

        StoredKey(byte[] raw, boolean randomizedEncryption) {
            this.raw = raw;
            this.randomizedEncryption = randomizedEncryption;
        }
        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** AES/GCM with a StoredKey, done by the JDK's own cipher. */
    public static final class GcmCipher extends CipherSpi {
        private Cipher cipher;

        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof StoredKey)) {
                throw new InvalidKeyException("not a key of this store");
            }
            StoredKey stored = (StoredKey) key;
            if (mode == Cipher.ENCRYPT_MODE && params != null && stored.randomizedEncryption) {
                throw new InvalidAlgorithmParameterException("Caller-provided IV not permitted");
            }
            try {
                cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
            cipher.init(mode, new SecretKeySpec(stored.raw, "AES"), params, random);
        }
        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                engineInit(mode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                engineInit(mode, key, params == null ? null : params.getParameterSpec(GCMParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }
        @Override protected byte[] engineUpdate(byte[] in, int offset, int len) { return cipher.update(in, offset, len); }
        @Override protected int engineUpdate(byte[] in, int offset, int len, byte[] out, int outOffset)
                throws javax.crypto.ShortBufferException {
            return cipher.update(in, offset, len, out, outOffset);
        }
        @Override protected void engineUpdateAAD(byte[] aad, int offset, int len) { cipher.updateAAD(aad, offset, len); }
        @Override protected byte[] engineDoFinal(byte[] in, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(in, offset, len);
        }
        @Override protected int engineDoFinal(byte[] in, int offset, int len, byte[] out, int outOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return cipher.doFinal(in, offset, len, out, outOffset);
        }
        @Override protected byte[] engineGetIV() { return cipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int len) { return cipher.getOutputSize(len); }
        @Override protected void engineSetMode(String mode) {}
        @Override protected void engineSetPadding(String padding) {}
    }
}
