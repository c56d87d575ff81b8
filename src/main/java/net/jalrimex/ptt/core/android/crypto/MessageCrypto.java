/*
 * Seals direct messages for one recipient and opens them again. A random password and salt,
 * carried as a small JSON secret, give the AES-256-GCM message key through PBKDF2. That secret
 * reaches the recipient in one of two ways: wrapped with RSA-OAEP and RSA-signed, or AES-GCM
 * wrapped under an ML-KEM-768 shared secret whose KEM ciphertext is ML-DSA-65 signed. The message
 * AAD joins the sender and recipient ids, so decryption must pass the same ids in the same order.
 * Failed signature or tag checks return null; other errors throw.
 */
package net.jalrimex.ptt.core.android.crypto;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.UUID;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.messaging.EncryptedMessageBundle;

import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.json.JSONObject;

/**
 * Hybrid DM message bundles: AES-256-GCM message encryption with the per-message secret wrapped
 * either by RSA-OAEP or by ML-KEM-768 (signed with ML-DSA-65).
 */
public final class MessageCrypto {

    /** ML-KEM-768 (Kyber768) ciphertext encoded length in bytes. */
    public static final int ML_KEM_768_CIPHERTEXT_BYTES = 1088;

    /** ML-DSA-65 public key length in bytes (FIPS 204). */
    public static final int ML_DSA_65_PUBLIC_KEY_BYTES = 1952;

    private MessageCrypto() {}

    /**
     * Tries standard no-wrap Base64 first, then URL-safe. A decoder that throws
     * IllegalArgumentException or yields zero bytes falls through, so null means empty input or
     * that neither decoder worked.
     */
    private static byte[] decodeB64Flexible(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            byte[] out = PttAndroidBase64.decodeNoWrap(s);
            if (out != null && out.length > 0) {
                return out;
            }
        } catch (IllegalArgumentException ignored) {
            // try URL-safe
        }
        try {
            byte[] out = PttAndroidBase64.decodeUrlSafeNoWrap(s);
            if (out != null && out.length > 0) {
                return out;
            }
        } catch (IllegalArgumentException ignored) {
            // no-op
        }
        return null;
    }

    /**
     * True when {@code keyEnvelope} looks like an ML-KEM PQ-KEM DM envelope written by
     * {@link #encryptForPqKemRecipient} ({@code kem_ct_b64|…}).
     */
    public static boolean looksLikePqKemDmKeyEnvelope(String keyEnvelope) {
        if (keyEnvelope == null || keyEnvelope.isEmpty()) {
            return false;
        }
        int p = keyEnvelope.indexOf('|');
        // p is -1 when there is no '|' and 0 when the first segment is empty; both are rejected.
        if (p <= 0) {
            return false;
        }
        byte[] first = decodeB64Flexible(keyEnvelope.substring(0, p));
        // Only the decoded length is checked, so a first segment decoding to, say, 256 bytes
        // returns false.
        return first != null && first.length == ML_KEM_768_CIPHERTEXT_BYTES;
    }

    /** Returns embedded sender ML-DSA-65 pubkey from {@code kem|wrapped|sig|pub} format, or null. */
    public static byte[] extractSenderDsaPubFromStoredDmKeyEnvelope(String keyEnvelope) {
        if (keyEnvelope == null || keyEnvelope.isEmpty()) {
            return null;
        }
        // Limit -1 keeps trailing empty segments, so "a|b|c|" gives four parts; the empty last
        // part then fails to decode.
        String[] p = keyEnvelope.split("\\|", -1);
        if (p.length < 4) {
            return null;
        }
        if (!looksLikePqKemDmKeyEnvelope(keyEnvelope)) {
            return null;
        }
        // The key is taken from the last segment, so with more than four segments those between
        // the signature and the key are ignored.
        byte[] pub = decodeB64Flexible(p[p.length - 1]);
        if (pub == null || pub.length != ML_DSA_65_PUBLIC_KEY_BYTES) {
            return null;
        }
        return pub;
    }

    /** Strip optional trailing ML-DSA-65 public key from PQ DM envelope for storage. */
    public static String stripSenderPubFromStoredDmKeyEnvelope(String keyEnvelope) {
        if (keyEnvelope == null || keyEnvelope.isEmpty()) {
            return keyEnvelope;
        }
        String[] p = keyEnvelope.split("\\|", -1);
        if (p.length >= 4 && looksLikePqKemDmKeyEnvelope(keyEnvelope)) {
            // Keeps only the first three segments, e.g. kem|wrapped|sig|pub becomes
            // kem|wrapped|sig, the form that decryptForPqKemRecipient splits.
            return p[0] + "|" + p[1] + "|" + p[2];
        }
        return keyEnvelope;
    }

    // -----------------------------------------------------------------------------------------
    // RSA-OAEP hybrid envelope:
    //   AES-256-GCM encrypt(plaintext) with a key derived from a random password + salt
    //   random password + salt JSON wrapped with RSA-OAEP using recipient pubkey
    // -----------------------------------------------------------------------------------------
    /**
     * One-shot encrypt for a single device.
     *
     * @param plaintext          UTF-8 message
     * @param senderId           sender id; used in AEAD AAD
     * @param recipientPeerId    recipient id; used in AEAD AAD
     * @param recipientPublicKey RSA public key used to wrap the message secret
     * @return EncryptedMessageBundle (nonce Base64, ciphertext Base64, keyEnvelope "wrappedKeyB64|sigB64"),
     *         or null when {@code recipientPublicKey} is null
     */
    public static EncryptedMessageBundle encrypt(String plaintext,
                                                 String senderId,
                                                 String recipientPeerId,
                                                 PublicKey recipientPublicKey,
                                                 PrivateKey senderPrivateKey,
                                                 PublicKey self_pub)
            throws Exception {

        if (recipientPublicKey == null) {
            return null;
        }

        // Random per-message secret
        UUID passwordUuid = UUID.randomUUID();
        UUID saltUuid = UUID.randomUUID();
        // The UUID strings serve as the PBKDF2 password and salt, so the key can be rebuilt from
        // them alone; only they, not the key bytes, go into the JSON below.
        SecretKeySpec key = AESEncryption.generateSecretKeySpec256(passwordUuid.toString(), saltUuid.toString());

        JSONObject secret = new JSONObject();
        secret.put("password", passwordUuid.toString());
        secret.put("salt", saltUuid.toString());
        byte[] secretBytes = secret.toString().getBytes(StandardCharsets.UTF_8);

        // Wrap secret with RSA-OAEP
        Cipher rsaCipherForData = PttAndroidRsaCrypto.rsaOaepCipher();
        rsaCipherForData.init(Cipher.ENCRYPT_MODE, recipientPublicKey);
        // The JSON of two UUID strings fits in one RSA-OAEP block; the message itself never passes
        // through RSA.
        String wrappedKeyB64 = PttAndroidBase64.encodeNoWrap(rsaCipherForData.doFinal(secretBytes));

        // Sign the wrapped key for integrity/authentication
        Signature signer = PttAndroidRsaCrypto.rsaSha256SignatureForKey(senderPrivateKey);
        signer.initSign(senderPrivateKey);
        // The signature covers the Base64 text of the wrapped key, not its raw bytes, so decrypt
        // must verify over that same text. Base64 is ASCII, so the default charset of getBytes
        // leaves it unchanged.
        signer.update(wrappedKeyB64.getBytes());
        String sigB64 = PttAndroidBase64.encodeNoWrap(signer.sign());

        // Key envelope format: "wrappedKeyB64|sigB64"
        String keyEnvelope = wrappedKeyB64 + "|" + sigB64;

        String keyEnvelope_self_pub = null;
        if (self_pub != null) {
            // Separate key envelope wrapped with our own public key, so we can open our own copy
            rsaCipherForData.init(Cipher.ENCRYPT_MODE, self_pub);
            // Re-initialising the Cipher and the Signature restarts each one, so this copy is
            // built independently of the recipient's. It wraps the same secretBytes, so either
            // envelope yields the same AES key.
            String wrappedKeyB64_self_pub = PttAndroidBase64.encodeNoWrap(rsaCipherForData.doFinal(secretBytes));
            signer.initSign(senderPrivateKey);
            signer.update(wrappedKeyB64_self_pub.getBytes());
            String sigB64_self_pub = PttAndroidBase64.encodeNoWrap(signer.sign());
            keyEnvelope_self_pub = wrappedKeyB64_self_pub + "|" + sigB64_self_pub;
        }

        // Encrypt with AEAD using AES-GCM and AAD
        byte[] nonce = AESEncryption.getIVSecureRandomGCM("AES"); // must be unique per (key, message)
        // E.g. sender "a" and recipient "b" give "dm:a:b"; opening with the ids swapped gives
        // "dm:b:a", and the tag check fails.
        byte[] aad = ("dm:" + senderId + ":" + recipientPeerId).getBytes(StandardCharsets.UTF_8);

        byte[] ct = AESEncryption.encryptGcm256(key,
                nonce,
                aad,
                plaintext.getBytes(StandardCharsets.UTF_8));

        return new EncryptedMessageBundle(
                PttAndroidBase64.encodeNoWrap(ct),
                PttAndroidBase64.encodeNoWrap(nonce),
                keyEnvelope,
                senderId,
                recipientPeerId,
                keyEnvelope_self_pub
        );
    }

    /**
     * Decrypt counterpart. Returns plaintext or null on failure.
     */
    public static String decrypt(EncryptedMessageBundle bundle,
                                 String senderId,
                                 String recipientId,
                                 PrivateKey recipientPrivateKey,
                                 PublicKey senderPublicKey )
            throws Exception {

        // Limit 2 splits only at the first '|'. An envelope without '|' has a single part, and
        // envelopeParts[1] then throws ArrayIndexOutOfBoundsException.
        String[] envelopeParts = bundle.keyEnvelope.split("\\|", 2);
        String wrappedKeyB64 = envelopeParts[0];
        String sigB64 = envelopeParts[1];

        // Unwrap secret
        Cipher rsaCipherForData = PttAndroidRsaCrypto.rsaOaepCipherForKey(recipientPrivateKey);
        rsaCipherForData.init(Cipher.DECRYPT_MODE, recipientPrivateKey);
        // RSA unwrapping and the JSON parse throw on a wrong key or a malformed secret; only the
        // signature and tag checks return null.
        byte[] secretBytes = rsaCipherForData.doFinal(PttAndroidBase64.decodeNoWrap(wrappedKeyB64));
        JSONObject secret = new JSONObject(new String(secretBytes, StandardCharsets.UTF_8));

        SecretKeySpec key = AESEncryption.generateSecretKeySpec256(secret.getString("password"), secret.getString("salt"));

        // Verify signature of wrapped key
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // Verifies over the same Base64 text the sender signed, before any message bytes are
        // decrypted.
        verifier.initVerify(senderPublicKey);
        verifier.update(wrappedKeyB64.getBytes());
        if (!verifier.verify(PttAndroidBase64.decodeNoWrap(sigB64))) return null;

        // Decrypt AEAD with AAD (recipient AES-GCM)
        byte[] aad = ("dm:" + senderId + ":" + recipientId).getBytes(StandardCharsets.UTF_8);
        byte[] nonce = PttAndroidBase64.decodeNoWrap(bundle.nonceB64);
        byte[] ct = PttAndroidBase64.decodeNoWrap(bundle.ciphertextB64);

        byte[] plain;
        try {
            plain = AESEncryption.decryptGcm256(key, nonce, aad, ct);
        } catch (AEADBadTagException e) {
            // Only a tag mismatch maps to null; other cipher errors still throw.
            return null;
        }

        return new String(plain, StandardCharsets.UTF_8);
    }



    /**
     * ML-KEM-768 + ML-DSA-65 DM envelope ({@code kem_ct_b64|wrapped_secret_b64|dsa_sig_b64}), with an
     * optional RSA-OAEP self envelope when both {@code selfPublicKey} and {@code senderPrivateKey} are given.
     */
    public static EncryptedMessageBundle encryptForPqKemRecipient(
            String plaintext,
            String senderId,
            String recipientId,
            byte[] recipientKemPublicKeyBytes,
            PrivateKey senderPrivateKey,
            PublicKey selfPublicKey,
            MLDSAPrivateKeyParameters senderDsaPrivateKey) throws Exception {
        // 1184 bytes is the ML-KEM-768 public key size. A null or wrong-length key throws here,
        // whereas encrypt returns null for a missing key.
        if (recipientKemPublicKeyBytes == null || recipientKemPublicKeyBytes.length != 1184) {
            throw new IllegalArgumentException("recipientKemPub");
        }
        if (senderDsaPrivateKey == null) {
            throw new IllegalArgumentException("senderDsaPrivateKey");
        }

        UUID passwordUuid = UUID.randomUUID();
        UUID saltUuid = UUID.randomUUID();
        SecretKeySpec key = AESEncryption.generateSecretKeySpec256(passwordUuid.toString(), saltUuid.toString());

        JSONObject secret = new JSONObject();
        secret.put("password", passwordUuid.toString());
        secret.put("salt", saltUuid.toString());
        byte[] secretBytes = secret.toString().getBytes(StandardCharsets.UTF_8);

        // Encapsulation gives a fresh shared secret plus the KEM ciphertext the recipient needs to
        // recover it. The shared secret must be 32 bytes for keySpecFromRawBytes.
        PttPQCrypto.KemEncapsulation enc = PttPQCrypto.mlKemEncapsulate(recipientKemPublicKeyBytes);
        SecretKeySpec aesWrap = AESEncryption.keySpecFromRawBytes(enc.sharedSecret);

        byte[] ivWrap = AESEncryption.getIVSecureRandomGCM("AES");
        // Has its own prefix, distinct from the "dm:" message AAD. decryptForPqKemRecipient must
        // rebuild it with the same ids in the same order.
        byte[] wrapAad = ("dm-kem-wrap:" + senderId + ":" + recipientId).getBytes(StandardCharsets.UTF_8);
        byte[] wrappedSecret = AESEncryption.encryptGcm256(aesWrap, ivWrap, wrapAad, secretBytes);
        // The layout is the IV followed by the GCM output, so an s-byte secret becomes 12 + s + 16
        // bytes.
        byte[] ivAndWrappedSecret = new byte[ivWrap.length + wrappedSecret.length];
        System.arraycopy(ivWrap, 0, ivAndWrappedSecret, 0, ivWrap.length);
        System.arraycopy(wrappedSecret, 0, ivAndWrappedSecret, ivWrap.length, wrappedSecret.length);
        String wrappedKeyB64 = PttAndroidBase64.encodeNoWrap(ivAndWrappedSecret);

        // Only the KEM ciphertext is signed; the wrapped secret is bound by its GCM tag under the
        // key derived from that ciphertext.
        byte[] sig = PttPQCrypto.mlDsaSign(senderDsaPrivateKey, enc.ciphertext);
        String ctB64 = PttAndroidBase64.encodeNoWrap(enc.ciphertext);
        String sigB64 = PttAndroidBase64.encodeNoWrap(sig);
        // Three segments with no embedded public key, so
        // extractSenderDsaPubFromStoredDmKeyEnvelope finds nothing in this form.
        String keyEnvelope = ctB64 + "|" + wrappedKeyB64 + "|" + sigB64;

        String keyEnvelopeSelf = null;
        // The self copy uses the wrappedKeyB64|sigB64 RSA format that decrypt reads, not the KEM
        // format.
        if (selfPublicKey != null && senderPrivateKey != null) {
            Cipher rsaCipherForData = PttAndroidRsaCrypto.rsaOaepCipher();
            rsaCipherForData.init(Cipher.ENCRYPT_MODE, selfPublicKey);
            String wrappedKeyB64Self = PttAndroidBase64.encodeNoWrap(rsaCipherForData.doFinal(secretBytes));
            Signature signer = PttAndroidRsaCrypto.rsaSha256SignatureForKey(senderPrivateKey);
            signer.initSign(senderPrivateKey);
            signer.update(wrappedKeyB64Self.getBytes());
            String sigSelf = PttAndroidBase64.encodeNoWrap(signer.sign());
            keyEnvelopeSelf = wrappedKeyB64Self + "|" + sigSelf;
        }

        // An IV separate from ivWrap, under a different key; the message is then sealed exactly as
        // in encrypt.
        byte[] nonce = AESEncryption.getIVSecureRandomGCM("AES");
        byte[] aad = ("dm:" + senderId + ":" + recipientId).getBytes(StandardCharsets.UTF_8);
        byte[] ct = AESEncryption.encryptGcm256(key, nonce, aad, plaintext.getBytes(StandardCharsets.UTF_8));

        return new EncryptedMessageBundle(
                PttAndroidBase64.encodeNoWrap(ct),
                PttAndroidBase64.encodeNoWrap(nonce),
                keyEnvelope,
                senderId,
                recipientId,
                keyEnvelopeSelf);

    }

    public static String decryptForPqKemRecipient(
            EncryptedMessageBundle bundle,
            String senderId,
            String recipientId,
            MLKEMPrivateKeyParameters recipientKemPrivate,
            byte[] senderDsaPublicKeyBytes) throws Exception {
        // A missing KEM key returns null, whereas encryptForPqKemRecipient throws on its null
        // checks.
        if (recipientKemPrivate == null) {
            return null;
        }
        // The embedded key is only tested for presence; the verification below always uses
        // senderDsaPublicKeyBytes.
        byte[] senderDsaFromEnvelope = extractSenderDsaPubFromStoredDmKeyEnvelope(bundle.keyEnvelope);
        String keyEnvelope = stripSenderPubFromStoredDmKeyEnvelope(bundle.keyEnvelope);
        // A key the envelope carries is no proof of its sender: without the caller's key, refuse.
        if (senderDsaPublicKeyBytes == null && senderDsaFromEnvelope != null) {
            return null;
        }
        // After stripping, a valid envelope has exactly three segments. A four-segment envelope
        // whose first segment is not a 1088-byte KEM ciphertext was not stripped, so it is refused
        // here.
        String[] parts = keyEnvelope.split("\\|", -1);
        if (parts.length != 3) {
            return null;
        }
        byte[] ctKem = decodeB64Flexible(parts[0]);
        byte[] ivAndWrappedSecret = decodeB64Flexible(parts[1]);
        byte[] dsaSig = decodeB64Flexible(parts[2]);
        // The 28-byte floor is a 12-byte IV plus a 16-byte tag, which is what wrapping an empty
        // secret produces. A missing caller key with no embedded key also ends here.
        if (ctKem == null || ctKem.length != ML_KEM_768_CIPHERTEXT_BYTES || ivAndWrappedSecret == null ||
                ivAndWrappedSecret.length < AESEncryption.GCM_IV_LENGTH + 16 ||
                dsaSig == null || dsaSig.length == 0 ||
                senderDsaPublicKeyBytes == null || senderDsaPublicKeyBytes.length != ML_DSA_65_PUBLIC_KEY_BYTES) {
            return null;
        }
        // The signature is checked before decapsulation, so a KEM ciphertext that fails
        // verification is never decapsulated.
        if (!PttPQCrypto.mlDsaVerify(senderDsaPublicKeyBytes, ctKem, dsaSig)) {
            return null;
        }
        byte[] ss = PttPQCrypto.mlKemDecapsulate(recipientKemPrivate, ctKem);
        // Throws IllegalArgumentException if decapsulation did not yield 32 bytes.
        SecretKeySpec aesWrap = AESEncryption.keySpecFromRawBytes(ss);
        byte[] ivWrap = new byte[AESEncryption.GCM_IV_LENGTH];
        System.arraycopy(ivAndWrappedSecret, 0, ivWrap, 0, AESEncryption.GCM_IV_LENGTH);
        // E.g. 118 bytes split into a 12-byte IV and a 106-byte ciphertext that includes its
        // 16-byte tag.
        byte[] wrappedSecret = new byte[ivAndWrappedSecret.length - AESEncryption.GCM_IV_LENGTH];
        System.arraycopy(ivAndWrappedSecret, AESEncryption.GCM_IV_LENGTH, wrappedSecret, 0, wrappedSecret.length);
        byte[] wrapAad = ("dm-kem-wrap:" + senderId + ":" + recipientId).getBytes(StandardCharsets.UTF_8);
        byte[] secretBytes;
        try {
            secretBytes = AESEncryption.decryptGcm256(aesWrap, ivWrap, wrapAad, wrappedSecret);
        } catch (AEADBadTagException e) {
            return null;
        }
        // A secret without password or salt makes getString throw JSONException rather than return
        // null.
        JSONObject secret = new JSONObject(new String(secretBytes, StandardCharsets.UTF_8));
        SecretKeySpec key = AESEncryption.generateSecretKeySpec256(
                secret.getString("password"), secret.getString("salt"));

        byte[] aad = ("dm:" + senderId + ":" + recipientId).getBytes(StandardCharsets.UTF_8);
        byte[] nonce = PttAndroidBase64.decodeNoWrap(bundle.nonceB64);
        byte[] ct = PttAndroidBase64.decodeNoWrap(bundle.ciphertextB64);
        byte[] plain;
        try {
            // The message layer is opened as in decrypt; both tag checks must pass before
            // plaintext comes back.
            plain = AESEncryption.decryptGcm256(key, nonce, aad, ct);
        } catch (AEADBadTagException e) {
            return null;
        }
        return new String(plain, StandardCharsets.UTF_8);
    }
}
