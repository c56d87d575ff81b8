/*
 * Stand-in for the camera library com.budiyev.android:code-scanner, which no registry here serves.
 * Only what QrScannerActivity uses.
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/** Receives a decoded code; called on the scanner's own thread, not the UI thread. */
public interface DecodeCallback {
    void onDecoded(Result result);
}
