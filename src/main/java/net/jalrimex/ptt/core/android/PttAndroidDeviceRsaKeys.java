/*
 * Supplies the device RSA key pair in one of two ways: from AndroidKeyStore under a fixed alias,
 * generated there on first use, or from files in an internal directory through
 * PttSoftwareDeviceRsaKeys. A private key from such a pair is then used by signTalkspurtUuid to
 * produce Base64 RSA-SHA256 signatures of talkspurt identifiers.
 */
package net.jalrimex.ptt.core.android;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Calendar;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import net.jalrimex.ptt.core.android.crypto.PttAndroidRsaCrypto;
import net.jalrimex.ptt.core.device.PttSoftwareDeviceRsaKeys;

/**
 * Device RSA master key pair for PTT — AndroidKeyStore or file-backed software.
 */
public final class PttAndroidDeviceRsaKeys {

    private static final String TAG = "PttDeviceKeys";
    /**
     * Used both for the lookup and for generation; changing it makes the next call generate a new
     * pair instead of finding the stored one.
     */
    public static final String DEFAULT_MASTER_KEY_ALIAS = "pttclientMasterKeyPair";

    private PttAndroidDeviceRsaKeys() {
    }

    /**
     * Loads the device key pair from AndroidKeyStore, or creates it there if missing.
     */
    public static KeyPair ensureKeystorePttKeyPair(Context context) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The keystore has to be loaded before it can be queried; AndroidKeyStore takes a null
        // parameter here.
        keyStore.load(null);
        if (keyStore.isKeyEntry(DEFAULT_MASTER_KEY_ALIAS)) {
            KeyStore.Entry entry = keyStore.getEntry(DEFAULT_MASTER_KEY_ALIAS, null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                Log.w(TAG, "Not an instance of a PrivateKeyEntry");
            }
            KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
            PrivateKey privateKey = pke.getPrivateKey();
            // The public key is read from the certificate stored with the entry.
            PublicKey publicKey = pke.getCertificate().getPublicKey();
            return new KeyPair(publicKey, privateKey);
        }
        // The generated self-signed certificate uses a random UUID plus the package name as
        // subject, serial number 1, and is valid for ten years from now; generateKeyPair stores
        // the pair under the alias.
        String uuid = UUID.randomUUID().toString();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, 10);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(DEFAULT_MASTER_KEY_ALIAS)
                .setSubject(new X500Principal("CN=" + uuid + ", OU=" + context.getPackageName()))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(startDate.getTime())
                .setEndDate(endDate.getTime())
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    public static KeyPair ensureSoftwarePttKeyPair(File internalFilesDir) throws Exception {
        KeyPair pair = PttSoftwareDeviceRsaKeys.ensureKeyPair(internalFilesDir);
        Log.d(TAG, "Software PTT RSA key pair ready (API 19-22 path)");
        return pair;
    }

    /**
     * Signs a talkspurt UUID with RSA-SHA256 and returns a Base64 (NO_WRAP) signature.
     */
    public static String signTalkspurtUuid(PrivateKey privateKey, String talkspurtUuid) throws Exception {
        Signature signature = PttAndroidRsaCrypto.rsaSha256SignatureForKey(privateKey);
        signature.initSign(privateKey);
        // The signature covers the UTF-8 bytes of the UUID string, so a verifier must hash the
        // same encoding.
        signature.update(talkspurtUuid.getBytes(StandardCharsets.UTF_8));
        return PttAndroidBase64.encodeNoWrap(signature.sign());
    }
}
