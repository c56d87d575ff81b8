/*
 * Thin wrappers over android.util.Base64, one per flag set, so callers choose encoding by method
 * name. NO_WRAP output has no line breaks, DEFAULT output is split into lines, and the URL-safe
 * variants use "-" and "_" in place of "+" and "/".
 */
package net.jalrimex.ptt.core.android;

import android.util.Base64;

/**
 * Android-only Base64 helpers (uses {@link android.util.Base64}).
 */
public final class PttAndroidBase64 {

    private PttAndroidBase64() {}

    public static String encodeNoWrap(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeNoWrap(String encoded) {
        return Base64.decode(encoded, Base64.NO_WRAP);
    }

    public static byte[] encodeDefaultBytes(byte[] data) {
        return Base64.encode(data, Base64.DEFAULT);
    }

    public static byte[] decodeDefaultBytes(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String encodeDefaultToString(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] decodeDefault(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }

    public static String encodeUrlSafeNoPaddingNoWrapToString(byte[] data) {
        return Base64.encodeToString(
                data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static byte[] decodeUrlSafeNoPaddingNoWrap(String encoded) {
        return Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static byte[] decodeUrlSafeNoWrap(String encoded) {
        return Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
