/*
 * Stand-in for the camera library com.budiyev.android:code-scanner, which no registry here serves.
 * Only what QrScannerActivity and its layout use: a plain View inflated from the layout.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The preview area; the stand-in camera shows nothing in it. */
public class CodeScannerView extends View {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
