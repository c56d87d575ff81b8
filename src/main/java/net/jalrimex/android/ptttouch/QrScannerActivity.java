/*
 * Scans a QR code with the camera and returns its decoded text to the caller as the
 * EXTRA_QR_RESULT extra with RESULT_OK. The scanner is built only once camera permission is held,
 * either at creation or in the permission callback, and its preview is started on resume and
 * released on pause. Only the first decoded code is delivered.
 */
package net.jalrimex.android.ptttouch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.zxing.BarcodeFormat;

import java.util.Collections;

public class QrScannerActivity extends AppCompatActivity {

    public static final String EXTRA_QR_RESULT = "qr_result";

    private CodeScannerView mScannerView;
    private CodeScanner mCodeScanner;
    /**
     * Set by the first decode; later decodes that arrive before the activity finishes are ignored.
     */
    private boolean mFinished;

    /**
     * Registered as a field initializer so that the launcher exists before the activity starts,
     * which registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> mCameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (Boolean.TRUE.equals(granted)) {
                    initCodeScanner();
                    // The preview is started here as well, because onResume may already have run
                    // while no scanner existed yet.
                    startPreviewIfReady();
                } else {
                    Toast.makeText(this, R.string.qr_camera_permission_required, Toast.LENGTH_LONG).show();
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        MaterialToolbar toolbar = findViewById(R.id.toolbar_qr_scanner);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_scan_dni_qr);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        mScannerView = findViewById(R.id.scanner_view);

        if (hasCameraPermission()) {
            initCodeScanner();
        } else {
            mCameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPreviewIfReady();
    }

    @Override
    protected void onPause() {
        // Camera resources are released whenever the screen leaves the foreground; onResume starts
        // the preview again.
        if (mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mScannerView = null;
        mCodeScanner = null;
        super.onDestroy();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void initCodeScanner() {
        // The guard makes repeated calls harmless and skips setup once the view has been cleared
        // in onDestroy.
        if (mCodeScanner != null || mScannerView == null) {
            return;
        }
        mCodeScanner = new CodeScanner(this, mScannerView);
        mCodeScanner.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        // The decoded text is passed to the UI thread before the activity sets its result and
        // finishes.
        mCodeScanner.setDecodeCallback(result -> runOnUiThread(() -> onDecoded(result.getText())));
        // Tapping the scanner view starts the preview again.
        mScannerView.setOnClickListener(v -> startPreviewIfReady());
    }

    private void startPreviewIfReady() {
        if (mCodeScanner != null) {
            mCodeScanner.startPreview();
        }
    }

    private void onDecoded(String text) {
        if (mFinished) {
            return;
        }
        mFinished = true;
        Intent result = new Intent();
        result.putExtra(EXTRA_QR_RESULT, text);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
