/*
 * Small file helpers shared by the RSA and post-quantum key classes: a presence check, a
 * whole-file read, and a write that goes through a temporary file.
 */
package net.jalrimex.ptt.core.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the device key files (java.io only, so it also runs below API 26).
 */
final class DeviceKeyFiles {
    private DeviceKeyFiles() {}

    static boolean allExist(File... files) {
        for (File f : files) {
            // A directory with that name counts as missing; with no files given, the result is
            // true.
            if (!f.isFile()) return false;
        }
        return true;
    }

    static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Written to a temporary file and renamed, so a crash never leaves a truncated key file. */
    static void write(File file, byte[] data) throws IOException {
        // The ".tmp" file sits next to the target, so the rename stays within one directory.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        // renameTo reports failure by returning false rather than throwing, so that false is
        // turned into an IOException here.
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot rename " + tmp + " to " + file);
        }
    }
}
