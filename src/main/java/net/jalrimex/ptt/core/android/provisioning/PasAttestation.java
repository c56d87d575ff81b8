package net.jalrimex.ptt.core.android.provisioning;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jalrimex.ptt.core.android.PttAndroidBase64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Calls the PAS device-certificates API when no device cert is stored yet:
 * bootstrap JWT in Authorization, CSR + deviceUuid + buildVersion + buildFingerprint in body.
 * On success, saves the device cert to DeviceCertificateManager.
 * - Bootstrap JWT: try assets/keys/bootstrap_cert.jwt first, then assets root bootstrap_cert.jwt.
 * - Extract buildVersion/buildFingerprint from JWT payload.
 */
public final class PasAttestation {

  private static final String TAG = "PasAttestation";
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * Process-wide guard shared by every caller of runOnce.
   */
  private static final AtomicBoolean running = new AtomicBoolean(false);

  /**
   * One-shot attestation: if no device cert yet, post CSR to PAS with bootstrap JWT.
   * Skips if cert already present or another attestation is in progress.
   *
   * @param context          Application context.
   * @param client           OkHttp client.
   * @param clientPublicKey  RSA public key for CSR.
   * @param clientPrivateKey RSA private key for CSR signature.
   * @param uuid             Device UUID (16 chars); CSR Subject CN = device-&lt;uuid&gt;.
   * @param pasBaseUrl       PAS base URL.
   */
  public static void runOnce(
      Context context,
      OkHttpClient client,
      PublicKey clientPublicKey,
      PrivateKey clientPrivateKey,
      String uuid,
      String pasBaseUrl) {
    if (context == null || client == null) return;
    Context app = context.getApplicationContext();
    if (DeviceCertificateManager.hasDeviceCert(app)) {
      Log.d(TAG, "Device cert already present, skip attestation");
      return;
    }
    if (pasBaseUrl == null || pasBaseUrl.isEmpty()) {
      Log.d(TAG, "PAS base URL not set, skip attestation");
      return;
    }
    // The cert check above is not atomic with this flag. Two callers may both pass it, but only
    // one proceeds; the other returns at once instead of waiting.
    if (!running.compareAndSet(false, true)) {
      Log.d(TAG, "Attestation already in progress");
      return;
    }
    try {
      // Runs on the caller's thread and blocks on a synchronous HTTP call, so this must not be
      // invoked from the Android main thread.
      doAttestation(app, client, clientPublicKey, clientPrivateKey, uuid, pasBaseUrl);
    } finally {
      // Cleared in finally so a failed or thrown attempt does not block later retries.
      running.set(false);
    }
  }

  private static void doAttestation(
      Context app,
      OkHttpClient client,
      PublicKey clientPublicKey,
      PrivateKey clientPrivateKey,
      String uuid,
      String pasBaseUrl) {
    String jwt = loadBootstrapJwt(app);
    if (jwt == null || jwt.isEmpty()) {
      Log.e(TAG, "Bootstrap JWT not found or empty");
      return;
    }
    String buildVersion = "";
    String buildFingerprint = "";
    try {
      JSONObject payload = decodeJwtPayload(jwt);
      if (payload != null) {
        // optString yields "" for missing keys, so absence is caught by the emptiness check below
        // rather than by an exception.
        buildVersion = payload.optString("buildVersion", "");
        buildFingerprint = payload.optString("buildFingerprint", "");
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to decode JWT payload", e);
      return;
    }
    if (buildVersion.isEmpty() || buildFingerprint.isEmpty()) {
      Log.e(TAG, "JWT missing buildVersion or buildFingerprint");
      return;
    }
    // The UUID is checked only after the JWT, so a missing JWT is reported first. Exactly 16
    // characters are required.
    if (uuid == null || uuid.length() != 16) {
      Log.e(TAG, "Device UUID not ready or invalid length");
      return;
    }
    String csrPem = CsrHelper.generateCsrPem(uuid, clientPublicKey, clientPrivateKey);
    if (csrPem == null || csrPem.isEmpty()) {
      Log.e(TAG, "CSR generation failed");
      return;
    }
    // Strips one trailing slash, so "base/" and "base" both give "base/v1/device-certificates".
    String url = pasBaseUrl.replaceAll("/$", "") + "/v1/device-certificates";
    JSONObject body = new JSONObject();
    try {
      body.put("csr", csrPem);
      body.put("deviceUuid", uuid);
      body.put("buildVersion", buildVersion);
      body.put("buildFingerprint", buildFingerprint);
    } catch (Exception e) {
      Log.e(TAG, "Build request body failed", e);
      return;
    }
    Request request =
        new Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer " + jwt)
            .addHeader("Content-Type", "application/json")
            .post(RequestBody.create(JSON, body.toString()))
            .build();
    try {
      Response response = client.newCall(request).execute();
      try {
        if (!response.isSuccessful()) {
          // The body is read only for logging; close() in the finally below still releases it.
          String errBody = response.body() != null ? response.body().string() : "";
          Log.e(TAG, "PAS request failed: " + response.code() + " " + errBody);
          return;
        }
        String respBody = response.body() != null ? response.body().string() : "";
        // A non-JSON success body throws here and is logged by the outer catch; nothing is saved.
        JSONObject respJson = new JSONObject(respBody);
        String cert = respJson.optString("certificate", "").trim();
        String chain = respJson.optString("certificateChain", "").trim();
        if (cert.isEmpty()) {
          Log.e(TAG, "PAS response missing certificate");
          return;
        }
        // chain may be "", which the manager stores and later reports as null.
        DeviceCertificateManager.saveDeviceCert(app, cert, chain);
        Log.d(TAG, "PAS attestation success, device cert saved");
      } finally {
        // Closed on every path, including early returns, to release the connection.
        response.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "PAS request error", e);
    }
  }

  /**
   * Load bootstrap JWT: try assets/keys/bootstrap_cert.jwt first, then assets/bootstrap_cert.jwt.
   * JWT must contain buildVersion and buildFingerprint in payload.
   */
  public static String loadBootstrapJwt(Context context) {
    try {
      InputStream inputStream = null;
      try {
        // The keys/ path wins when both assets exist; the root file is tried only if opening this
        // one fails.
        inputStream = context.getAssets().open("keys/bootstrap_cert.jwt");
      } catch (IOException ignored) {
        try {
          inputStream = context.getAssets().open("bootstrap_cert.jwt");
        } catch (IOException e) {
          inputStream = null;
        }
      }
      if (inputStream == null) {
        Log.e(TAG, "Bootstrap JWT not found (assets/keys/bootstrap_cert.jwt or assets/bootstrap_cert.jwt)");
        return null;
      }
      BufferedReader reader =
          new BufferedReader(
              new InputStreamReader(inputStream, StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are trimmed and joined with no separator, so a token with a trailing newline or
        // wrapped across lines becomes one string.
        sb.append(line.trim());
      }
      reader.close();
      return sb.toString();
    } catch (Exception e) {
      Log.e(TAG, "Load bootstrap JWT failed", e);
      return null;
    }
  }

  /**
   * Read bootstrap JWT payload.
   * Returns null if JWT missing or unparseable.
   */
  public static JSONObject getBootstrapJwtPayload(Context context) {
    if (context == null) return null;
    try {
      String jwt = loadBootstrapJwt(context);
      if (jwt == null || jwt.isEmpty()) return null;
      return decodeJwtPayload(jwt);
    } catch (Exception e) {
      // Any failure, including a malformed token, yields null silently.
      return null;
    }
  }

  /**
   * Decode JWT payload (middle segment, base64url no padding). No signature verification.
   */
  private static JSONObject decodeJwtPayload(String jwt) throws Exception {
    // Only the second dot-separated segment is used; extra segments are ignored.
    String[] parts = jwt.split("\\.");
    if (parts.length < 2) {
      throw new IllegalArgumentException("Invalid JWT format");
    }
    byte[] payloadBytes =
        PttAndroidBase64.decodeUrlSafeNoPaddingNoWrap(
            parts[1]);
    String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);
    return new JSONObject(payloadJson);
  }
}
