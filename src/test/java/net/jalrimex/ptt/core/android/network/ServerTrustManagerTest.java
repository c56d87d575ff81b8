/*
 * Checks that ServerTrustManager.verifyWithCert accepts a signed socket id only when the signing
 * leaf chains, directly or through an intermediate PEM, to the root set as the active system CA.
 * It also checks that Rs256X5cJwtVerifier takes a call-setup token only while its x5c certificate
 * is valid. Each test makes fresh RSA keys, issues its certificates through issue and passes them
 * on as PEM text. The active CA and ServerTrustManager's state are static, so each test sets its
 * root and then resets before verifying, and clearTrust undoes both afterwards.
 */
package net.jalrimex.ptt.core.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import net.jalrimex.ptt.core.protocol.CallSetupJwtClaims;
import net.jalrimex.ptt.core.protocol.Rs256X5cJwtVerifier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The active system's CA stands in as the trusted root, so the test needs no asset keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerTrustManagerTest {

    /**
     * The same id is both signed and passed as the challenge, so a refusal below can only come
     * from the key or the chain.
     */
    private static final String SOCKET_ID = "sid-4711";
    /**
     * One day in milliseconds, used as a validity shift; issue's window spans only from one minute
     * before to one hour after its moved now, so a shift of a day puts the whole window in the
     * past or the future.
     */
    private static final long DAY = 86_400_000L;

    @After
    public void clearTrust() {
        // Both values are static and outlive the test; clearing the CA and then resetting leaves
        // the next test without this test's root.
        PlatformTrustManager.setActiveSystemCaPem(null);
        ServerTrustManager.reset();
    }

    @Test
    public void challengeFromALeafOfATrustedRootIsAcceptedAndOtherKeysAreRefused() throws Exception {
        KeyPair rootKey = rsa();
        KeyPair leafKey = rsa();
        KeyPair otherKey = rsa();
        X509Certificate root = issue("CN=Test System Root CA", rootKey.getPublic(), "CN=Test System Root CA", rootKey.getPrivate());
        X509Certificate leaf = issue("CN=ptt-server", leafKey.getPublic(), "CN=Test System Root CA", rootKey.getPrivate());
        X509Certificate strayLeaf = issue("CN=ptt-server", otherKey.getPublic(), "CN=Other Root", otherKey.getPrivate());
        PlatformTrustManager.setActiveSystemCaPem(pem(root));
        // The reset follows setting the CA, so verification below starts from this root rather
        // than from state left by an earlier one.
        ServerTrustManager.reset();
        Context context = RuntimeEnvironment.getApplication();

        // An empty intermediate string fits here because the leaf is issued by the root itself;
        // the signature is made with the leaf's own key.
        assertTrue(ServerTrustManager.verifyWithCert(context, pem(leaf), "", sign(leafKey, SOCKET_ID), SOCKET_ID));
        // The chain is the same trusted one, so only the signature, made by a key the leaf does
        // not certify, can cause the refusal.
        assertFalse("signed by a key other than the leaf's",
                ServerTrustManager.verifyWithCert(context, pem(leaf), "", sign(otherKey, SOCKET_ID), SOCKET_ID));
        // The stray leaf is issued under another root name by its own key, and its signature
        // matches that key, so only the missing path to the trusted root is left to refuse it.
        assertFalse("leaf of an untrusted root",
                ServerTrustManager.verifyWithCert(context, pem(strayLeaf), "", sign(otherKey, SOCKET_ID), SOCKET_ID));
    }

    @Test
    public void chainsThroughANonCaCertificateOrWithCertificatesOutOfTheirValidityAreRefused() throws Exception {
        KeyPair rootKey = rsa();
        KeyPair caKey = rsa();
        KeyPair leafKey = rsa();
        X509Certificate root = issue("CN=Test System Root CA", rootKey.getPublic(), "CN=Test System Root CA", rootKey.getPrivate());
        // A proper intermediate: basic constraints mark it a CA, it is issued by the root and it
        // is valid now.
        X509Certificate ca = issue("CN=Test Issuing CA", caKey.getPublic(), "CN=Test System Root CA", rootKey.getPrivate(), true, 0);
        // Same subject and key as ca, so the leaf's signature still checks out against it; only
        // the missing CA flag differs.
        X509Certificate notCa = issue("CN=Test Issuing CA", caKey.getPublic(), "CN=Test System Root CA", rootKey.getPrivate());
        // A CA moved back a day: its window ended 23 hours ago (now minus 86 400 000 ms plus 3 600
        // 000 ms).
        X509Certificate oldCa = issue("CN=Test Issuing CA", caKey.getPublic(), "CN=Test System Root CA", rootKey.getPrivate(), true, -DAY);
        // The leaf names the intermediate as issuer, so it reaches the root only through the PEM
        // passed as the second argument.
        X509Certificate leaf = issue("CN=ptt-server", leafKey.getPublic(), "CN=Test Issuing CA", caKey.getPrivate());
        PlatformTrustManager.setActiveSystemCaPem(pem(root));
        ServerTrustManager.reset();
        Context context = RuntimeEnvironment.getApplication();
        // All cases use the same leaf key, so this one signature fits each leaf and the chain
        // alone decides.
        String sig = sign(leafKey, SOCKET_ID);

        assertTrue(ServerTrustManager.verifyWithCert(context, pem(leaf), pem(ca), sig, SOCKET_ID));
        assertFalse("issued by a certificate that is no CA",
                ServerTrustManager.verifyWithCert(context, pem(leaf), pem(notCa), sig, SOCKET_ID));
        assertFalse("issued by an expired CA",
                ServerTrustManager.verifyWithCert(context, pem(leaf), pem(oldCa), sig, SOCKET_ID));
        // For -DAY the leaf's window ended 23 hours ago, and for DAY it starts in 23 hours 59
        // minutes; both leaves are issued straight by the root, hence the empty intermediate.
        for (long shift : new long[] {-DAY, DAY}) {
            X509Certificate outOfDate = issue("CN=ptt-server", leafKey.getPublic(), "CN=Test System Root CA",
                    rootKey.getPrivate(), false, shift);
            assertFalse("leaf valid " + shift + " ms from now",
                    ServerTrustManager.verifyWithCert(context, pem(outOfDate), "", sig, SOCKET_ID));
        }
    }

    @Test
    public void aCallSetupTokenIsTakenOnlyWhileItsCertificateIsValid() throws Exception {
        KeyPair rootKey = rsa();
        KeyPair signerKey = rsa();
        X509Certificate root = issue("CN=Test System Root CA", rootKey.getPublic(), "CN=Test System Root CA", rootKey.getPrivate());
        // The verifier takes the time in seconds, while issue works in milliseconds.
        long nowSec = System.currentTimeMillis() / 1000L;
        // Only shift 0 yields a certificate valid at nowSec; the others fall a day either way.
        for (long shift : new long[] {0, -DAY, DAY}) {
            X509Certificate cert = issue("CN=call-setup", signerKey.getPublic(), "CN=Test System Root CA",
                    rootKey.getPrivate(), false, shift);
            // The token parts are base64url without padding, as a compact JWT needs, while the x5c
            // entry below uses plain base64 of the DER bytes.
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            // The signing input is a header naming RS256 with the certificate as the only x5c
            // entry, then a dot, then a payload with sub and tgid claims.
            String signed = b64.encodeToString(("{\"alg\":\"RS256\",\"x5c\":[\""
                    + Base64.getEncoder().encodeToString(cert.getEncoded()) + "\"]}").getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString("{\"sub\":\"1000000000000001\",\"tgid\":7}".getBytes(StandardCharsets.UTF_8));
            // Unlike sign below, this signs the signing input itself, not a digest of it.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signerKey.getPrivate());
            signature.update(signed.getBytes(StandardCharsets.UTF_8));
            // The root is the only anchor given; null from verify means the token was refused.
            CallSetupJwtClaims claims = Rs256X5cJwtVerifier.verify(signed + "." + b64.encodeToString(signature.sign()),
                    Collections.singletonList(root), nowSec);
            // A token is expected back exactly when the certificate is current, at shift 0.
            assertEquals("certificate valid " + shift + " ms from now", shift == 0, claims != null);
        }
    }

    /**
     * A fresh 2048-bit pair per call keeps every certificate's key separate from the others.
     */
    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate issue(String subject, PublicKey subjectKey, String issuer, PrivateKey issuerKey)
            throws Exception {
        // This gives a leaf-style certificate with no CA extension and validity around the
        // present.
        return issue(subject, subjectKey, issuer, issuerKey, false, 0);
    }

    /** A CA certificate when ca is set; valid for the hour around now, moved by shiftMs. */
    private static X509Certificate issue(String subject, PublicKey subjectKey, String issuer, PrivateKey issuerKey,
            boolean ca, long shiftMs) throws Exception {
        // Example with shiftMs -DAY: notBefore is now minus 86 460 000 ms, and notAfter is now
        // minus 82 800 000 ms.
        long now = System.currentTimeMillis() + shiftMs;
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - 60_000L), new Date(now + 3_600_000L),
                new X500Name(subject), subjectKey);
        // Critical basic constraints with cA true and no path length limit; without them the
        // certificate is no CA, which the notCa case relies on.
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        // Signs with the issuer's private key under SHA256withRSA, then converts the result to a
        // JCA X509Certificate.
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static String pem(X509Certificate cert) throws Exception {
        // Standard PEM: 64-character base64 lines split by newlines between the BEGIN and END
        // markers, ending with a newline.
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** The server signs the SHA-256 digest of the socket id with SHA256withRSA. */
    private static String sign(KeyPair key, String message) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        // The digest is what gets signed, and SHA256withRSA hashes its input again, so the
        // signature covers SHA-256 of the 32-byte SHA-256 of the message.
        signature.update(MessageDigest.getInstance("SHA-256").digest(message.getBytes(StandardCharsets.UTF_8)));
        // Plain base64 with padding, not the url form used for the token.
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
