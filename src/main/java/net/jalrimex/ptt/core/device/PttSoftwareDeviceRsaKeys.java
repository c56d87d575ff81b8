/*
 * Returns the device's RSA pair. It reads the pair from two files when both exist; otherwise it
 * generates a 2048-bit pair and writes both files.
 */
package net.jalrimex.ptt.core.device;

import java.io.File;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * File-backed RSA-2048 device key pair, used where AndroidKeyStore is not available. The device
 * UUID is derived from the public key, so the pair is created once and reloaded afterwards.
 */
public final class PttSoftwareDeviceRsaKeys {

    private static final String PRIVATE_FILE = "ptt_device_rsa.pk8";
    private static final String PUBLIC_FILE = "ptt_device_rsa.x509";

    private PttSoftwareDeviceRsaKeys() {}

    /** Loads the pair from internalFilesDir, or creates and stores it when either file is missing. */
    public static KeyPair ensureKeyPair(File internalFilesDir) throws Exception {
        File privFile = new File(internalFilesDir, PRIVATE_FILE);
        File pubFile = new File(internalFilesDir, PUBLIC_FILE);
        if (DeviceKeyFiles.allExist(privFile, pubFile)) {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // The files hold the standard encodings that getEncoded wrote: X.509
            // SubjectPublicKeyInfo for the public key and PKCS#8 for the private key.
            return new KeyPair(
                    kf.generatePublic(new X509EncodedKeySpec(DeviceKeyFiles.read(pubFile))),
                    kf.generatePrivate(new PKCS8EncodedKeySpec(DeviceKeyFiles.read(privFile))));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The private file is written first. If the public write never happens, the next call
        // finds a file missing, generates a new pair and overwrites the private file.
        DeviceKeyFiles.write(privFile, pair.getPrivate().getEncoded());
        DeviceKeyFiles.write(pubFile, pair.getPublic().getEncoded());
        return pair;
    }
}
