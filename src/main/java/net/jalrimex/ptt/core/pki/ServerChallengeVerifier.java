package net.jalrimex.ptt.core.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.util.Rfc4648Base64;

/**
 * Verifies server_challenge: message signed with RSA private key; chain cert → root.
 * Cert chain (PEM), sig (base64). Uses SHA256withRSA.
 */
public final class ServerChallengeVerifier {
    private ServerChallengeVerifier() {
    }

    /**
     * @param trustedRoots trusted certs; the leaf or one of the chain certs must be signed by one of them
     * @param certPem first certificate (leaf) PEM
     * @param certChainPem optional remaining chain PEM (may be null or empty)
     * @param sigB64 base64 signature over the SHA-256 digest of {@code message} (UTF-8)
     * @param message the exact string the server signed
     */
    public static boolean verify(List<X509Certificate> trustedRoots, String certPem, String certChainPem, String sigB64, String message) {
        // Missing roots, leaf or signature fail closed. An empty message is still allowed and is
        // signed like any other string.
        if (trustedRoots == null || trustedRoots.isEmpty() || certPem == null || certPem.isEmpty()
                || sigB64 == null || sigB64.isEmpty() || message == null) {
            return false;
        }
        // Every parse, provider or verification exception is reported as false rather than thrown.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate leaf = parseFirstCert(cf, certPem);
            if (leaf == null) {
                return false;
            }
            leaf.checkValidity();
            List<X509Certificate> chain = new ArrayList<>();
            chain.add(leaf);
            // Blank chain text is skipped. Otherwise every certificate found in it is appended
            // after the leaf, in text order.
            if (certChainPem != null && !certChainPem.trim().isEmpty()) {
                chain.addAll(parseCertificates(cf, certChainPem.getBytes(StandardCharsets.UTF_8)));
            }
            // Yields the leaf's own key only when the leaf links to a trusted root. The signature
            // is then checked with that key.
            PublicKey key = verifyChainToTrusted(chain, trustedRoots);
            if (key == null) {
                return false;
            }
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The signer must sign these 32 digest bytes. SHA256withRSA hashes them again, so a
            // signature over the raw message would not verify.
            byte[] digest = sha256.digest(message.getBytes(StandardCharsets.UTF_8));
            byte[] sig = Rfc4648Base64.decode(sigB64);
            if (sig == null || sig.length == 0) {
                return false;
            }

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(digest);
            return signature.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts a leaf signed directly by a root, or signed by one chain CA certificate, in its
     * validity period, that a root signed. Deeper chains are not walked, and roots are tried in
     * list order.
     */
    private static PublicKey verifyChainToTrusted(List<X509Certificate> chain, List<X509Certificate> trusted) {
        if (chain.isEmpty()) {
            return null;
        }
        X509Certificate leaf = chain.get(0);
        for (X509Certificate root : trusted) {
            try {
                leaf.verify(root.getPublicKey());
                return leaf.getPublicKey();
            } catch (Exception ignored) {
            }
            for (int i = 1; i < chain.size(); i++) {
                try {
                    X509Certificate intermediate = chain.get(i);
                    if (intermediate.getBasicConstraints() < 0) {
                        continue;
                    }
                    intermediate.checkValidity();
                    intermediate.verify(root.getPublicKey());
                    leaf.verify(intermediate.getPublicKey());
                    return leaf.getPublicKey();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Pulls every BEGIN/END CERTIFICATE block out of the text and parses each on its own, ignoring
     * text between blocks. A BEGIN with no matching END stops the scan.
     */
    private static List<X509Certificate> parseCertificates(CertificateFactory cf, byte[] pem) throws CertificateException, IOException {
        List<X509Certificate> out = new ArrayList<>();
        String text = new String(pem, StandardCharsets.UTF_8);
        int pos = 0;
        while (true) {
            int begin = text.indexOf("-----BEGIN CERTIFICATE-----", pos);
            if (begin < 0) {
                break;
            }
            int end = text.indexOf("-----END CERTIFICATE-----", begin);
            if (end < 0) {
                break;
            }
            end += "-----END CERTIFICATE-----".length();
            String block = text.substring(begin, end);
            InputStream bai = new ByteArrayInputStream(block.getBytes(StandardCharsets.UTF_8));
            try {
                X509Certificate c = (X509Certificate) cf.generateCertificate(bai);
                if (c != null) {
                    out.add(c);
                }
            } finally {
                bai.close();
            }
            pos = end;
        }
        // No PEM block was found, so the whole input goes to the factory as a single certificate.
        // A parse failure here is thrown to the caller.
        if (out.isEmpty() && pem.length > 0) {
            InputStream bai = new ByteArrayInputStream(pem);
            try {
                X509Certificate c = (X509Certificate) cf.generateCertificate(bai);
                if (c != null) {
                    out.add(c);
                }
            } finally {
                bai.close();
            }
        }
        return out;
    }

    /**
     * Null when nothing parses. Certificates after the first are dropped.
     */
    private static X509Certificate parseFirstCert(CertificateFactory cf, String pemAsString) {
        try {
            List<X509Certificate> certs = parseCertificates(cf, pemAsString.getBytes(StandardCharsets.UTF_8));
            if (certs.isEmpty()) {
                return null;
            }
            return certs.get(0);
        } catch (CertificateException | IOException e) {
            return null;
        }
    }

    /** Leaf cert from PEM (first cert). */
    public static X509Certificate parseLeafCertificate(String certPem) {
        if (certPem == null || certPem.isEmpty()) {
            return null;
        }
        try {
            return parseFirstCert(CertificateFactory.getInstance("X.509"), certPem);
        } catch (CertificateException e) {
            return null;
        }
    }
}
