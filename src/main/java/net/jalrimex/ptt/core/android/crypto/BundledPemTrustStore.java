/*
 * Collects X.509 certificates from the certs asset folder and always returns a list, never null.
 * Each .pem or .crt file is read whole and scanned for BEGIN/END CERTIFICATE blocks, which are
 * parsed one by one. A file with no parseable block is tried once more as a single certificate.
 * Errors are swallowed, so the caller gets whatever was gathered before a failure.
 */
package net.jalrimex.ptt.core.android.crypto;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads X.509 certificates from the .pem and .crt files in the app's {@code certs} assets folder.
 */
public final class BundledPemTrustStore {

    private BundledPemTrustStore() {}

    public static List<X509Certificate> loadRootsFromAssets(Context context) {
        List<X509Certificate> out = new ArrayList<>();
        if (context == null) {
            return out;
        }
        try {
            String[] list = context.getAssets().list("certs");
            if (list == null) {
                return out;
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (String name : list) {
                // The suffix match is case-sensitive, so a file ending in .PEM is ignored.
                if (!name.endsWith(".pem") && !name.endsWith(".crt")) {
                    continue;
                }
                // A file that fails to open or parse is skipped; the others are still loaded.
                try (InputStream in = context.getAssets().open("certs/" + name)) {
                    byte[] all = readAll(in);
                    String text = new String(all, StandardCharsets.UTF_8);
                    int start = 0;
                    boolean parsedAny = false;
                    while (true) {
                        int b = text.indexOf("-----BEGIN CERTIFICATE-----", start);
                        if (b < 0) {
                            break;
                        }
                        // The search for END starts at BEGIN, so END must follow it; a BEGIN with
                        // no END ends the scan of this file.
                        int e = text.indexOf("-----END CERTIFICATE-----", b);
                        if (e < 0) {
                            break;
                        }
                        String block = text.substring(b, e + "-----END CERTIFICATE-----".length());
                        // Moving start past the END marker lets the next search find the following
                        // block, so a file with two blocks yields two certificates.
                        start = e + "-----END CERTIFICATE-----".length();
                        try (InputStream bin = new ByteArrayInputStream(block.getBytes(StandardCharsets.UTF_8))) {
                            // A block that fails to parse throws out to the per-file catch. Later
                            // blocks in that file are then not read, but certificates already
                            // added from it stay in the list.
                            X509Certificate cert = (X509Certificate) cf.generateCertificate(bin);
                            if (cert != null) {
                                out.add(cert);
                                parsedAny = true;
                            }
                        }
                    }
                    // Runs only for a non-empty file in which no block was parsed, e.g. a
                    // DER-encoded .crt with no markers, which is then parsed from its raw bytes.
                    if (!parsedAny && all.length > 0) {
                        try (InputStream bin = new ByteArrayInputStream(all)) {
                            X509Certificate cert = (X509Certificate) cf.generateCertificate(bin);
                            if (cert != null) {
                                out.add(cert);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        List<byte[]> chunks = new ArrayList<>();
        int total = 0;
        byte[] buf = new byte[4096];
        int n;
        // A read may fill only part of buf, so exactly n bytes are copied out before buf is
        // reused.
        while ((n = in.read(buf)) != -1) {
            byte[] copy = new byte[n];
            System.arraycopy(buf, 0, copy, 0, n);
            chunks.add(copy);
            total += n;
        }
        byte[] out = new byte[total];
        int off = 0;
        for (byte[] c : chunks) {
            System.arraycopy(c, 0, out, off, c.length);
            off += c.length;
        }
        return out;
    }
}
