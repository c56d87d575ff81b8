package net.jalrimex.ptt.core.android.network;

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
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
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

    private static final String SOCKET_ID = "sid-4711";

    @After
    public void clearTrust() {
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
        ServerTrustManager.reset();
        Context context = RuntimeEnvironment.getApplication();

        assertTrue(ServerTrustManager.verifyWithCert(context, pem(leaf), "", sign(leafKey, SOCKET_ID), SOCKET_ID));
        assertFalse("signed by a key other than the leaf's",
                ServerTrustManager.verifyWithCert(context, pem(leaf), "", sign(otherKey, SOCKET_ID), SOCKET_ID));
        assertFalse("leaf of an untrusted root",
                ServerTrustManager.verifyWithCert(context, pem(strayLeaf), "", sign(otherKey, SOCKET_ID), SOCKET_ID));
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate issue(String subject, PublicKey subjectKey, String issuer, PrivateKey issuerKey)
            throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - 60_000L), new Date(now + 3_600_000L),
                new X500Name(subject), subjectKey);
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** The server signs the SHA-256 digest of the socket id with SHA256withRSA. */
    private static String sign(KeyPair key, String message) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(MessageDigest.getInstance("SHA-256").digest(message.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
