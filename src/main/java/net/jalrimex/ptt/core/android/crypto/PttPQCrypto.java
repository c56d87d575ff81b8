/*
 * Wraps the Bouncy Castle low-level ML-DSA and ML-KEM classes. Signing and decapsulation take
 * already-built private key parameters, so their parameter set comes from the key. Verification
 * and encapsulation build public keys from raw bytes and fix the sets at ML-DSA-65 and ML-KEM-768.
 * Signing and encapsulation draw fresh SecureRandom randomness on each call, so repeated calls on
 * the same input give different outputs.
 */
package net.jalrimex.ptt.core.android.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;

/**
 * Post-quantum primitives (ML-KEM, ML-DSA).
 */
public final class PttPQCrypto {
    private PttPQCrypto() {
    }

    public static byte[] mlDsaSign(MLDSAPrivateKeyParameters privateKey, byte[] message) throws Exception {
        MLDSASigner signer = new MLDSASigner();
        // Passing a SecureRandom selects randomized signing; a null message throws
        // NullPointerException at message.length.
        signer.init(true, new ParametersWithRandom(privateKey, new SecureRandom()));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    public static boolean mlDsaVerify(byte[] publicKeyBytes, byte[] message, byte[] signature) {
        // Any exception thrown while building the key or verifying, for example from a null
        // argument, returns false, so malformed input cannot be told apart from a bad signature.
        try {
            MLDSAPublicKeyParameters publicKey = new MLDSAPublicKeyParameters(
                    MLDSAParameters.ml_dsa_65,
                    publicKeyBytes);
            MLDSASigner signer = new MLDSASigner();
            signer.init(false, publicKey);
            signer.update(message, 0, message.length);
            return signer.verifySignature(signature);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static KemEncapsulation mlKemEncapsulate(byte[] publicKeyBytes) throws Exception {
        MLKEMPublicKeyParameters publicKey = new MLKEMPublicKeyParameters(
                MLKEMParameters.ml_kem_768,
                publicKeyBytes);
        MLKEMGenerator generator = new MLKEMGenerator(new SecureRandom());
        // The encapsulation goes to the key owner, who recovers the same shared secret with
        // mlKemDecapsulate.
        SecretWithEncapsulation encapsulated = generator.generateEncapsulated(publicKey);
        return new KemEncapsulation(
                encapsulated.getEncapsulation(),
                encapsulated.getSecret());
    }

    public static byte[] mlKemDecapsulate(MLKEMPrivateKeyParameters privateKey, byte[] ciphertext) throws Exception {
        // Recovers the secret from a ciphertext that mlKemEncapsulate produced against the
        // matching public key.
        MLKEMExtractor extractor = new MLKEMExtractor(privateKey);
        return extractor.extractSecret(ciphertext);
    }

    /**
     * Holds the two outputs of mlKemEncapsulate; the constructor stores the arrays it is given
     * without copying them, so callers share them.
     */
    public static final class KemEncapsulation {
        public final byte[] ciphertext;
        public final byte[] sharedSecret;

        public KemEncapsulation(byte[] ciphertext, byte[] sharedSecret) {
            this.ciphertext = ciphertext;
            this.sharedSecret = sharedSecret;
        }
    }
}
