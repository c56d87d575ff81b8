/*
 * Shows this device's own DNI as large text and as a QR code. The DNI comes from the application
 * object. It is shown grouped when it holds exactly 16 digits and raw otherwise, while the QR
 * encodes the unmodified string. A QR encoding failure is only logged and leaves the image view
 * empty.
 */
package net.jalrimex.android.ptttouch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.jalrimex.ptt.core.identity.DialerAddressFormat;

public class DeviceIdentityActivity extends AppCompatActivity {

    /**
     * Width and height in pixels requested from the QR writer.
     */
    private static final int QR_SIZE = 400;
    private static final String LOG_TAG = "DeviceIdentityActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_identity);

        MaterialToolbar toolbar = findViewById(R.id.toolbar_device_identity);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_device_identity);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView dniTextView = findViewById(R.id.text_dni);
        ImageView qrImageView = findViewById(R.id.image_dni_qr);

        // Text shrinks or grows between 10 and 200 sp in 1 sp steps to fit its view.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                dniTextView, 10, 200, 1, TypedValue.COMPLEX_UNIT_SP);

        String dni = ((PttTouchApplication) getApplication()).getMyDni();
        String displayDni;
        if (dni != null && !dni.isEmpty()) {
            String d = DialerAddressFormat.digitsOnly(dni);
            // Non-digit characters are stripped first, so a DNI with separators still qualifies
            // when 16 digits remain.
            displayDni = d.length() == 16 ? DialerAddressFormat.formatDialDisplay(d) : dni;
        } else {
            displayDni = "—";
        }
        dniTextView.setText(displayDni);

        // A missing DNI is encoded as "-" so a QR image is still drawn.
        String qrPayload = (dni == null || dni.isEmpty()) ? "-" : dni;
        try {
            Bitmap bitmap = encodeAsBitmap(qrPayload);
            qrImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.w(LOG_TAG, "QR encode failed", e);
        }
    }

    private static Bitmap encodeAsBitmap(String content) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        // The pixel array is row-major: with w = 400, module (3, 2) lands at index 2 * 400 + 3 =
        // 803.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        return bmp;
    }
}
