/*
 * Fetches a system CA certificate over HTTP or takes it as PEM text, checks that it is currently
 * valid and signed by a signing CA bundled in the app's assets under certs, and returns it with a
 * derived identifier and label. fetchVerifyAndParse passes the downloaded text to
 * verifyAndParseCaCert. That method loads the bundled signing CA, parses and verifies the
 * downloaded certificate, hashes its public key into systemId and reads its CN as systemLabel.
 * Failures are reported as thrown exceptions, not null returns.
 */
package net.jalrimex.ptt.core.android.provisioning;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class SystemCaImporter {
  private SystemCaImporter() {}

  /**
   * Result holder that pairs the original PEM text with the parsed certificate and the values
   * derived from it.
   */
  public static final class ImportedSystemCa {
    public final String caPem;
    public final String systemId;
    public final String systemLabel;
    public final X509Certificate certificate;

    ImportedSystemCa(String caPem, String systemId, String systemLabel, X509Certificate certificate) {
      this.caPem = caPem;
      this.systemId = systemId;
      this.systemLabel = systemLabel;
      this.certificate = certificate;
    }
  }

  public static ImportedSystemCa fetchVerifyAndParse(
      Context context, OkHttpClient http, String url) throws Exception {
    Request req = new Request.Builder().url(url).get().build();
    Response resp = http.newCall(req).execute();
    // A non-2xx status and a missing body both end in an IOException that carries the HTTP code.
    if (!resp.isSuccessful() || resp.body() == null) {
      throw new IOException("Failed to fetch CA cert: HTTP " + resp.code());
    }
    String caPem = resp.body().string();
    if (caPem == null || caPem.trim().isEmpty()) {
      throw new IOException("Empty CA certificate payload");
    }
    return verifyAndParseCaCert(context, caPem);
  }

  public static ImportedSystemCa verifyAndParseCaCert(Context context, String caPem) throws Exception {
    X509Certificate signingCa = loadSystemCaSigningCa(context);
    X509Certificate downloadedCa = parsePem(caPem);
    // checkValidity throws if the current time is outside the certificate's notBefore/notAfter
    // window, so expired or not-yet-valid CAs are rejected before the signature check.
    downloadedCa.checkValidity();
    try {
      downloadedCa.verify(signingCa.getPublicKey());
    } catch (SignatureException e) {
      throw new CertificateException(
          "System CA is not signed by this app's System CA Signing CA. "
              + "Rebuild the APK with PAS_SYSTEM_CA_SIGNING_CA_CERT_PEM_B64URL "
              + "matching the CA that issued the server's system CA.");
    }
    String systemId = deriveSystemId(downloadedCa.getPublicKey());
    String systemLabel = extractCn(downloadedCa);
    return new ImportedSystemCa(caPem, systemId, systemLabel, downloadedCa);
  }

  /**
   * systemId is the first 16 bytes of the SHA-256 digest of the key's encoded form, written as 32
   * lowercase hex characters; a digest starting 0x0a, 0xff gives "0aff...". Locale.US keeps the
   * hex formatting independent of the device locale.
   */
  public static String deriveSystemId(PublicKey key) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] dig = md.digest(key.getEncoded());
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 16; i++) sb.append(String.format(Locale.US, "%02x", dig[i]));
    return sb.toString();
  }

  public static X509Certificate parsePem(String pem) throws Exception {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    return (X509Certificate)
        cf.generateCertificate(new ByteArrayInputStream(pem.getBytes("UTF-8")));
  }

  public static String extractCn(X509Certificate cert) {
    // getName() returns the RFC 2253 form, so attributes are comma-separated and the first CN=
    // wins; for "CN=Alpha,O=Org" the label is "Alpha", and with no CN the fixed label "Imported
    // System" is returned.
    String subject = cert.getSubjectX500Principal().getName();
    for (String part : subject.split(",")) {
      String p = part.trim();
      if (p.startsWith("CN=")) return p.substring(3);
    }
    return "Imported System";
  }

  /**
   * Same scan as extractCn but for OU, returning an empty string when no OU attribute is present.
   */
  public static String extractOu(X509Certificate cert) {
    String subject = cert.getSubjectX500Principal().getName();
    for (String part : subject.split(",")) {
      String p = part.trim();
      if (p.startsWith("OU=")) return p.substring(3);
    }
    return "";
  }

  /**
   * Uses the first asset in certs whose name ends in .crt or .pem and contains system_ca_signing,
   * ignoring case; if several match, the listing order decides which one is used.
   */
  private static X509Certificate loadSystemCaSigningCa(Context context) throws Exception {
    String[] entries = context.getAssets().list("certs");
    if (entries == null) throw new IOException("No certs assets found");
    for (String name : entries) {
      if (!name.endsWith(".crt") && !name.endsWith(".pem")) continue;
      if (!name.toLowerCase(Locale.US).contains("system_ca_signing")) continue;
      String pem = readAsset(context, "certs/" + name);
      return parsePem(pem);
    }
    throw new IOException("system_ca_signing CA cert not found in assets/certs");
  }

  /**
   * Reads the whole asset in 4096-byte chunks and decodes the collected bytes as UTF-8.
   */
  public static String readAsset(Context context, String path) throws IOException {
    InputStream is = context.getAssets().open(path);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    int r;
    while ((r = is.read(b)) != -1) os.write(b, 0, r);
    is.close();
    return os.toString("UTF-8");
  }
}
