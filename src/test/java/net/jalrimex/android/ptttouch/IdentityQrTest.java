/*
 * Checks that the DNI shown on the identity screen, and the QR code drawn beside it, carry the
 * same DNI into both dialers through the QR scanner. The test copies the displayed QR bitmap into
 * a temporary PNG and puts its path in the "codescanner.frame" system property, so the scanner
 * reads that image as its camera frame. Camera permission is granted before either dialer's scan
 * button is clicked. For each dialer, scan() builds the QrScannerActivity that the dialer
 * requested, waits for it to finish, and hands the result back to the dialer. The channel dialer
 * then shows the dashed DNI; the message dialer opens the conversation and finishes.
 */
package net.jalrimex.android.ptttouch;

import static net.jalrimex.android.ptttouch.ScreenDriver.app;
import static net.jalrimex.android.ptttouch.ScreenDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.jalrimex.ptt.core.identity.DialerAddressFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** My identity (DNI and its QR code) and the QR scan that brings a DNI into the dialers. */
@RunWith(RobolectricTestRunner.class)
public class IdentityQrTest {

    @Before
    public void newProcess() throws Exception {
        // The dialers' directory tabs read the contacts.
        ScreenDriver.forgetProcessSingletons();
    }

    @After
    public void cameraOff() {
        // Cleared after every test so that no later test in the same JVM picks up this frame path.
        System.clearProperty("codescanner.frame");
    }

    @Test
    public void theQrCodeOfMyIdentityScansIntoBothDialers() throws Exception {
        PttTouchApplication app = app();
        // SocketService loads the device keys, and with them the DNI, when it starts.
        app.ensureDeviceKeysInitialized();
        String dni = app.getMyDni();
        // The screen and the channel dialer show this dashed form, while the scan result carries
        // the raw DNI; the assertions below check both.
        String dashed = DialerAddressFormat.formatDialDisplay(dni);

        Activity identity = Robolectric.buildActivity(DeviceIdentityActivity.class).setup().get();
        assertEquals(dashed, ((TextView) identity.findViewById(R.id.text_dni)).getText().toString());
        // Assumes the ImageView holds a BitmapDrawable; any other drawable fails this cast before
        // anything is scanned.
        Bitmap qr = ((BitmapDrawable) ((ImageView) identity.findViewById(R.id.image_dni_qr))
                .getDrawable()).getBitmap();
        // The stand-in camera sees this picture of the screen's QR code.
        System.setProperty("codescanner.frame", png(qr).getPath());
        // Granted once on the application, before either scanner is built, so both scans below run
        // with the permission held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        ChannelDialerActivity channelDialer =
                Robolectric.buildActivity(ChannelDialerActivity.class).setup().get();
        channelDialer.findViewById(R.id.btn_dialer_scan).performClick();
        Intent scanned = scan(channelDialer);
        assertEquals(dni, scanned.getStringExtra(QrScannerActivity.EXTRA_QR_RESULT));
        assertEquals(dashed,
                ((TextView) channelDialer.findViewById(R.id.text_dialer_display)).getText().toString());

        // The message dialer opens the conversation with the scanned DNI.
        MessageDialerActivity messageDialer =
                Robolectric.buildActivity(MessageDialerActivity.class).setup().get();
        messageDialer.findViewById(R.id.btn_dialer_scan).performClick();
        scan(messageDialer);
        Intent thread = shadowOf(messageDialer).getNextStartedActivity();
        assertEquals(MessageThreadActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(dni, thread.getStringExtra("peerDni"));
        // After handing the DNI to the conversation screen, the dialer closes itself.
        assertTrue(messageDialer.isFinishing());
    }

    /** Runs the scanner the dialer started until it finishes, and hands its result back. */
    private static Intent scan(Activity dialer) throws InterruptedException {
        // Takes the dialer's pending start-for-result request off the queue, so each call needs a
        // fresh scan-button click on that dialer.
        ShadowActivity.IntentForResult request = shadowOf(dialer).getNextStartedActivityForResult();
        assertEquals(QrScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        QrScannerActivity scanner =
                Robolectric.buildActivity(QrScannerActivity.class, request.intent).setup().get();
        // Setup returns before the decode is done, so this polls until the scanner calls finish.
        waitUntil("the scanner to decode", scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        // Replays the result through the dialer's result path using the original request intent,
        // and idle() runs the queued main-looper work so the dialer's reaction is visible to the
        // caller's assertions.
        shadowOf(dialer).receiveResult(request.intent, Activity.RESULT_OK, result);
        ScreenDriver.idle();
        return result;
    }

    /**
     * Copies the pixels one row after another, with a scan width of w, into an ARGB BufferedImage,
     * and writes it with ImageIO so the scanner can read it as a PNG file.
     */
    private static File png(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        File file = File.createTempFile("dni-qr", ".png");
        // Only removed when the JVM exits, because the scanner reads the file after this method
        // returns.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }
}
