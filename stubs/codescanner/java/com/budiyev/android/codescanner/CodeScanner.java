/*
 * Stand-in for the camera library com.budiyev.android:code-scanner, which no registry here serves.
 * Only what QrScannerActivity uses. The camera is a picture file named by the system property
 * "codescanner.frame": while the preview runs, that file is read as a frame every 100 ms and
 * decoded with zxing, and the first code found goes to the decode callback, as one scan does.
 */
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

public class CodeScanner {

    private static final String FRAME_PROPERTY = "codescanner.frame";
    private static final long FRAME_INTERVAL_MS = 100;

    private List<BarcodeFormat> mFormats;
    private DecodeCallback mDecodeCallback;
    // The running preview thread; null while the preview is stopped.
    private final AtomicReference<Thread> mPreview = new AtomicReference<>();

    /**
     * Both arguments are ignored in this stub, unlike the library, whose scanner binds to the
     * given view to show the camera preview there.
     */
    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setFormats(List<BarcodeFormat> formats) {
        mFormats = formats;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        mDecodeCallback = callback;
    }

    /** Starts the preview unless it is running; it stops after the first decoded code. */
    public void startPreview() {
        Thread preview = new Thread(this::preview, "CodeScanner");
        preview.setDaemon(true);
        if (mPreview.compareAndSet(null, preview)) {
            preview.start();
        }
    }

    /** Stops the preview; no callback follows until startPreview is called again. */
    public void releaseResources() {
        mPreview.set(null);
    }

    private void preview() {
        Thread self = Thread.currentThread();
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, mFormats));
        while (mPreview.get() == self) {
            Result result = decodeFrame(reader);
            if (result != null) {
                if (mPreview.compareAndSet(self, null)) {
                    mDecodeCallback.onDecoded(result);
                }
                return;
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A missing, unreadable or code-less frame gives null, like a camera seeing no code. */
    private static Result decodeFrame(MultiFormatReader reader) {
        String path = System.getProperty(FRAME_PROPERTY);
        if (path == null) {
            return null;
        }
        try {
            BufferedImage frame = ImageIO.read(new File(path));
            if (frame == null) {
                return null;
            }
            int w = frame.getWidth();
            int h = frame.getHeight();
            int[] pixels = frame.getRGB(0, 0, w, h, null, 0, w);
            return reader.decodeWithState(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        } catch (IOException | NotFoundException e) {
            return null;
        }
    }
}
