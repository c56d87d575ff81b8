/*
 * Returns the device's ML-DSA-65 and ML-KEM-768 key material in one PQKeyPair. It reads four files
 * when all are present; otherwise it generates both pairs and writes them through DeviceKeyFiles.
 * The load path and the create path return the same shape: private keys as BouncyCastle parameter
 * objects and public keys as raw bytes.
 */
package net.jalrimex.ptt.core.device;

import java.io.File;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;

/**
 * Software ML-DSA-65 (signing) and ML-KEM-768 (key encapsulation) device key pairs. The DNI is
 * derived from the ML-DSA public key, so both pairs are created once, stored under the given
 * folder as their BouncyCastle encodings, and reloaded afterwards.
 */
public final class PttSoftwarePQDeviceKeys {

    private static final String DSA_PRIVATE_FILE = "ptt_device_mldsa65.priv";
    private static final String DSA_PUBLIC_FILE = "ptt_device_mldsa65.pub";
    private static final String KEM_PRIVATE_FILE = "ptt_device_mlkem768.priv";
    private static final String KEM_PUBLIC_FILE = "ptt_device_mlkem768.pub";

    private PttSoftwarePQDeviceKeys() {}

    /**
     * The public key bytes are the raw encodings that PttPQCrypto reads back on peers.
     */
    public static final class PQKeyPair {
        /**
         * Private halves are kept as BouncyCastle objects, ready to sign or decapsulate; public
         * halves are kept only as bytes.
         */
        public final MLDSAPrivateKeyParameters dsaPrivKey;
        public final byte[] dsaPublicKeyRawBytes;
        public final MLKEMPrivateKeyParameters kemPrivKey;
        public final byte[] kemPublicKeyRawBytes;

        PQKeyPair(MLDSAPrivateKeyParameters dsaPrivKey, byte[] dsaPublicKeyRawBytes,
                  MLKEMPrivateKeyParameters kemPrivKey, byte[] kemPublicKeyRawBytes) {
            // The arrays are stored as passed, without copying.
            this.dsaPrivKey = dsaPrivKey;
            this.dsaPublicKeyRawBytes = dsaPublicKeyRawBytes;
            this.kemPrivKey = kemPrivKey;
            this.kemPublicKeyRawBytes = kemPublicKeyRawBytes;
        }
    }

    /** Loads both pairs from internalFilesDir, or creates and stores them when any file is missing. */
    public static PQKeyPair ensureKeyPairs(File internalFilesDir) throws Exception {
        File dsaPriv = new File(internalFilesDir, DSA_PRIVATE_FILE);
        File dsaPub = new File(internalFilesDir, DSA_PUBLIC_FILE);
        File kemPriv = new File(internalFilesDir, KEM_PRIVATE_FILE);
        File kemPub = new File(internalFilesDir, KEM_PUBLIC_FILE);
        // All four files must exist. If any one is missing, both pairs are made anew and replace
        // whatever files were there.
        if (DeviceKeyFiles.allExist(dsaPriv, dsaPub, kemPriv, kemPub)) {
            // The files do not record a parameter set, so the sets are fixed here to match the
            // ones used at generation below.
            return new PQKeyPair(
                    new MLDSAPrivateKeyParameters(MLDSAParameters.ml_dsa_65, DeviceKeyFiles.read(dsaPriv)),
                    DeviceKeyFiles.read(dsaPub),
                    new MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, DeviceKeyFiles.read(kemPriv)),
                    DeviceKeyFiles.read(kemPub));
        }
        // One SecureRandom feeds both generators.
        SecureRandom random = new SecureRandom();
        MLDSAKeyPairGenerator dsaGenerator = new MLDSAKeyPairGenerator();
        // ml_dsa_65 and ml_kem_768 here must stay the same as the sets used when the files are
        // read back above.
        dsaGenerator.init(new MLDSAKeyGenerationParameters(random, MLDSAParameters.ml_dsa_65));
        AsymmetricCipherKeyPair dsa = dsaGenerator.generateKeyPair();
        MLKEMKeyPairGenerator kemGenerator = new MLKEMKeyPairGenerator();
        kemGenerator.init(new MLKEMKeyGenerationParameters(random, MLKEMParameters.ml_kem_768));
        AsymmetricCipherKeyPair kem = kemGenerator.generateKeyPair();

        // The casts hold because each generator was initialised with its own parameter set.
        // getEncoded on the public halves gives the bytes that are stored in the .pub files and
        // returned by later loads.
        PQKeyPair pair = new PQKeyPair(
                (MLDSAPrivateKeyParameters) dsa.getPrivate(),
                ((MLDSAPublicKeyParameters) dsa.getPublic()).getEncoded(),
                (MLKEMPrivateKeyParameters) kem.getPrivate(),
                ((MLKEMPublicKeyParameters) kem.getPublic()).getEncoded());
        // Each write goes through DeviceKeyFiles, so no single file is left half written.
        DeviceKeyFiles.write(dsaPriv, pair.dsaPrivKey.getEncoded());
        DeviceKeyFiles.write(kemPriv, pair.kemPrivKey.getEncoded());
        DeviceKeyFiles.write(dsaPub, pair.dsaPublicKeyRawBytes);
        DeviceKeyFiles.write(kemPub, pair.kemPublicKeyRawBytes);
        // The returned pair holds the same arrays that were just written, so it matches what a
        // later load reads.
        return pair;
    }
}
