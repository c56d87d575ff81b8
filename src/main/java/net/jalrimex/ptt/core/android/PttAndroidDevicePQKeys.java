/*
 * Gets the device's post-quantum key pair by delegating to PttSoftwarePQDeviceKeys.ensureKeyPairs
 * for the given files directory, logging once it returns; any failure propagates as the thrown
 * exception.
 */
package net.jalrimex.ptt.core.android;

import android.util.Log;

import java.io.File;

import net.jalrimex.ptt.core.device.PttSoftwarePQDeviceKeys;

/**
 * PQ device key generation for Android-hosted clients.
 */
public final class PttAndroidDevicePQKeys {

    private static final String TAG = "PttDevicePQKeys";

    private PttAndroidDevicePQKeys() {
    }

    public static PttSoftwarePQDeviceKeys.PQKeyPair ensurePQKeyPair(File internalFilesDir) throws Exception {
        PttSoftwarePQDeviceKeys.PQKeyPair pair = PttSoftwarePQDeviceKeys.ensureKeyPairs(internalFilesDir);
        Log.d(TAG, "PQ device key pair ready (ML-DSA-65 + ML-KEM-768, software-backed)");
        return pair;
    }
}
