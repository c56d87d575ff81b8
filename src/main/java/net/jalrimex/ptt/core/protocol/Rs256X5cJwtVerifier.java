/*
 * Checks a compact RS256 JWS whose header carries the signing certificate in x5c[0]. The header is
 * decoded and its alg checked, then the certificate is parsed and checked for validity at nowSec.
 * It must verify against at least one trusted certificate's key, and its key must verify the
 * signature over header.payload. Only then are the claims read, checked for expiry and required to
 * carry sub. Every failure, including any thrown exception, collapses to null.
 */
package net.jalrimex.ptt.core.protocol;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import net.jalrimex.ptt.core.util.Rfc4648Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RS256 signature check for compact JWS with {@code x5c[0]} as DER certificate,
 * which must be signed by one of the trusted certificates.
 */
public final class Rs256X5cJwtVerifier {

    private Rs256X5cJwtVerifier() {
    }

    /**
     * @param token compact JWS
     * @param trustedCerts trusted certificates that may have signed {@code x5c[0]}
     * @param nowSec unix time seconds (validate {@code exp} when claim present, and the
     *               validity period of {@code x5c[0]})
     * @return parsed tgid/sub if valid, else null
     */
    public static CallSetupJwtClaims verify(String token, List<X509Certificate> trustedCerts, long nowSec) {
        if (token == null || token.isEmpty() || trustedCerts == null || trustedCerts.isEmpty()) {
            return null;
        }
        try {
            // The token must have exactly three segments. String.split drops trailing empty
            // strings, so "a.b." yields two parts and is rejected.
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                return null;
            }
            String headerJson = new String(jwtBase64UrlDecode(parts[0]), StandardCharsets.UTF_8);
            JSONObject header = new JSONObject(headerJson);
            // A missing alg gives null, which never equals "RS256".
            if (!"RS256".equals(header.optString("alg", null))) {
                return null;
            }
            JSONArray x5c = header.optJSONArray("x5c");
            if (x5c == null || x5c.length() == 0) {
                return null;
            }
            // Only the first x5c entry is used; any later entries are ignored.
            byte[] certDer = jwtBase64UrlDecode(x5c.getString(0));
            X509Certificate jwtCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certDer));
            // Converts nowSec to milliseconds. checkValidity throws when that instant falls
            // outside the certificate's validity window, and the outer catch turns this into null.
            jwtCert.checkValidity(new Date(nowSec * 1000L));

            boolean chainOk = false;
            // Each trusted certificate is tried in turn, and the first whose public key verifies
            // jwtCert wins. Per-candidate exceptions are swallowed so one mismatch does not abort
            // the loop.
            for (X509Certificate root : trustedCerts) {
                try {
                    jwtCert.verify(root.getPublicKey());
                    chainOk = true;
                    break;
                } catch (Exception ignored) {
                }
            }
            if (!chainOk) {
                return null;
            }

            // The signing input is the two encoded segments exactly as received, not re-encoded
            // from the parsed JSON.
            byte[] sigInput = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8);
            byte[] signature = jwtBase64UrlDecode(parts[2]);
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(jwtCert.getPublicKey());
            sig.update(sigInput);
            if (!sig.verify(signature)) {
                return null;
            }

            String payloadJson = new String(jwtBase64UrlDecode(parts[1]), StandardCharsets.UTF_8);
            JSONObject claims = new JSONObject(payloadJson);
            // A missing exp reads as 0 and skips the expiry check. With exp=1000, nowSec 1000
            // passes and 1001 fails.
            long exp = claims.optLong("exp", 0);
            if (exp > 0 && nowSec > exp) {
                return null;
            }
            // A missing tgid is not rejected; the claims then carry Integer.MIN_VALUE.
            int tgid = claims.optInt("tgid", Integer.MIN_VALUE);
            String src = claims.optString("sub", null);
            if (src == null || src.isEmpty()) {
                return null;
            }
            return new CallSetupJwtClaims(tgid, src);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null gives an empty array. The URL-safe unpadded decoder is tried first; if it throws
     * IllegalArgumentException, the text is mapped to the standard alphabet and padded before
     * decoding again.
     */
    static byte[] jwtBase64UrlDecode(String b64) {
        if (b64 == null) {
            return new byte[0];
        }
        try {
            return Rfc4648Base64.decodeUrlSafeNoPaddingNoWrap(b64);
        } catch (IllegalArgumentException ignored) {
            String standard = b64.replace('-', '+').replace('_', '/');
            // Pads to a multiple of 4. For example, length 6 gives remainder 2, so "==" is
            // appended to reach 8; remainder 3 gets "=".
            int padLen = standard.length() % 4;
            if (padLen > 0) {
                standard += "====".substring(0, 4 - padLen);
            }
            return Rfc4648Base64.decode(standard);
        }
    }
}
