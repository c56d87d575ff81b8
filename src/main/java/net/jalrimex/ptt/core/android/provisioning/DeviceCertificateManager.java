package net.jalrimex.ptt.core.android.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Store and read device cert (and optional chain) issued by PAS.
 * SharedPreferences: device_cert_pem, device_cert_chain_pem.
 */
public final class DeviceCertificateManager {

  private static final String TAG = "DeviceCertificateManager";

  private static final String PREFS_NAME = "ptt_device_cert";
  private static final String KEY_DEVICE_CERT_PEM = "device_cert_pem";
  private static final String KEY_DEVICE_CERT_CHAIN_PEM = "device_cert_chain_pem";

  /** Returns device client cert PEM, or null if not present. */
  public static String getDeviceCertPem(Context context) {
    if (context == null) return null;
    try {
      SharedPreferences prefs =
          context
              .getApplicationContext()
              .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String pem = prefs.getString(KEY_DEVICE_CERT_PEM, null);
      // An empty string counts as absent. This matters because saveDeviceCert stores "" for a
      // missing chain.
      return (pem != null && !pem.isEmpty()) ? pem : null;
    } catch (Exception e) {
      Log.e(TAG, "getDeviceCertPem failed", e);
      return null;
    }
  }

  /** Returns device client cert chain PEM (optional), or null. */
  public static String getDeviceCertChainPem(Context context) {
    if (context == null) return null;
    try {
      SharedPreferences prefs =
          context
              .getApplicationContext()
              .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String pem = prefs.getString(KEY_DEVICE_CERT_CHAIN_PEM, null);
      return (pem != null && !pem.isEmpty()) ? pem : null;
    } catch (Exception e) {
      Log.e(TAG, "getDeviceCertChainPem failed", e);
      return null;
    }
  }

  /** True if device certificate is already present. */
  public static boolean hasDeviceCert(Context context) {
    // Only the leaf cert decides presence; a missing chain does not trigger re-attestation.
    return getDeviceCertPem(context) != null;
  }

  /**
   * Persist device cert and chain after PAS attestation success.
   * chainPem may be null or empty if server did not return certificateChain.
   */
  public static void saveDeviceCert(Context context, String certPem, String chainPem) {
    // A null or empty cert is ignored, so a stored cert is never overwritten with nothing.
    if (context == null || certPem == null) return;
    if (certPem.isEmpty()) return;
    try {
      SharedPreferences prefs =
          context
              .getApplicationContext()
              .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      // Cert and chain go in one edit so they are replaced together. apply() writes to disk
      // asynchronously, but later reads in this process see the new values at once.
      prefs
          .edit()
          .putString(KEY_DEVICE_CERT_PEM, certPem)
          .putString(KEY_DEVICE_CERT_CHAIN_PEM, chainPem != null ? chainPem : "")
          .apply();
    } catch (Exception e) {
      Log.e(TAG, "saveDeviceCert failed", e);
    }
  }
}
