package net.jalrimex.android.ptttouch;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import net.jalrimex.ptt.core.identity.DialerAddressFormat;

/**
 * Launches {@link QrScannerActivity} to obtain a numeric DNI.
 */
final class DialerDniQr {

    private DialerDniQr() {}

    static void launch(Activity host, ActivityResultLauncher<Intent> launcher) {
        launcher.launch(new Intent(host, QrScannerActivity.class));
    }

    /**
     * Extracts a valid DNI from the scan activity's result. Shows a toast if the QR code is not valid.
     */
    static String dniFromActivityResult(AppCompatActivity host, ActivityResult result) {
        // A cancelled scan returns null with no toast. Only a finished scan without a usable DNI
        // shows the message.
        if (result.getResultCode() != Activity.RESULT_OK) {
            return null;
        }
        Intent data = result.getData();
        if (data == null) {
            Toast.makeText(host, R.string.qr_invalid_dni, Toast.LENGTH_LONG).show();
            return null;
        }
        // Non-digit characters are stripped before validation, so a scanned DNI with separators
        // passes if its digits are committable.
        String dni = DialerAddressFormat.digitsOnly(data.getStringExtra("qr_result"));
        if (!DialerAddressFormat.isCommittableDni(dni)) {
            Toast.makeText(host, R.string.qr_invalid_dni, Toast.LENGTH_LONG).show();
            return null;
        }
        return dni;
    }
}
