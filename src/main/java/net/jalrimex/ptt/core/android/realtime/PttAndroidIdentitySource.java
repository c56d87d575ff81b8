package net.jalrimex.ptt.core.android.realtime;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;

/**
 * Local identity surface: DNI, classic key pair and ML-DSA / ML-KEM keys. Implemented by the Android host.
 */
public interface PttAndroidIdentitySource {
    String getMyDni();

    PrivateKey getMyPrivateKey();

    PublicKey getMyPublicKey();

    /**
     * KeyShareManager signs outgoing key-share blobs with this key, and decapsulates incoming ones
     * with getMyKemPrivKey.
     */
    MLDSAPrivateKeyParameters getMyDsaPrivKey();

    byte[] getMyDsaPublicKeyRawBytes();

    MLKEMPrivateKeyParameters getMyKemPrivKey();

    byte[] getMyKemPublicKeyRawBytes();
}
