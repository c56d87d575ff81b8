package net.jalrimex.ptt.core.android.provisioning;

import android.util.Log;

import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Builds PEM CSR for PAS device-certificates request.
 * Subject CN = device-&lt;deviceUuid&gt;; signatureAlgorithm = SHA256WithRSA.
 */
public final class CsrHelper {

  private static final String TAG = "CsrHelper";

  /**
   * Generate PKCS#10 CSR in PEM format.
   *
   * @param deviceUuid device UUID, used in the subject CN
   * @param publicKey  RSA public key
   * @param privateKey RSA private key for signing
   * @return PEM string, or null on failure
   */
  public static String generateCsrPem(
      String deviceUuid, PublicKey publicKey, PrivateKey privateKey) {
    // Null inputs are reported by returning null rather than throwing, the same as any build
    // failure below.
    if (deviceUuid == null || publicKey == null || privateKey == null) {
      Log.e(TAG, "generateCsrPem: missing deviceUuid, publicKey, or privateKey");
      return null;
    }
    try {
      // The CN is the literal prefix "device-" plus the UUID; UUID "0123456789abcdef" gives
      // "CN=device-0123456789abcdef".
      X500Name subject = new X500Name("CN=" + "device-" + deviceUuid);
      ContentSigner signer = new JcaContentSignerBuilder("SHA256WITHRSA").build(privateKey);
      PKCS10CertificationRequest csr =
          new JcaPKCS10CertificationRequestBuilder(subject, publicKey).build(signer);

      StringWriter sw = new StringWriter();
      PemWriter pw = new PemWriter(sw);
      pw.writeObject(new PemObject("CERTIFICATE REQUEST", csr.getEncoded()));
      // Closing flushes the PemWriter into the StringWriter; reading sw before this can yield an
      // empty or partial PEM.
      pw.close();
      return sw.toString();
    } catch (Exception e) {
      // Every failure collapses to null, so callers must null-check.
      Log.e(TAG, "generateCsrPem failed", e);
      return null;
    }
  }
}
