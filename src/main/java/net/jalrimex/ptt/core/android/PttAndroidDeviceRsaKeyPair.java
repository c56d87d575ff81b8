package net.jalrimex.ptt.core.android;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Android view of a device RSA key pair.
 */
public interface PttAndroidDeviceRsaKeyPair {

    /**
     * Both accessors refer to the two halves of the same pair.
     */
    PublicKey getPublicKey();

    PrivateKey getPrivateKey();
}
