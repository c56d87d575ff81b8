/*
 * Compresses and decompresses whole byte arrays with java.util.zip in one call each, copying
 * output through a 4096-byte buffer into a growing stream. The native codec state is released in
 * finally on every path, and any output produced before an exception is still returned.
 */
package net.jalrimex.ptt.core.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DataEncoder {

    public byte[] compressByteArray(byte[] data) {
        Deflater deflater = new Deflater();
        // BEST_COMPRESSION trades speed for size. nowrap is not set, so the output uses the zlib
        // wrapper that the default Inflater in decompressByteArray expects.
        deflater.setLevel(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        // finish must be called before the loop; without it, finished() never becomes true and the
        // loop would not end.
        deflater.finish();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];

        try {
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                baos.write(buf, 0, n);
            }
        } catch (Exception e) {
            // errors are ignored; whatever was produced so far is returned
        } finally {
            // end frees the native zlib memory right away rather than waiting for garbage
            // collection, and it runs even when deflate fails.
            deflater.end();
            try {
                baos.close();
            } catch (Exception ignored) {}
        }
        return baos.toByteArray();
    }

    public byte[] decompressByteArray(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];

        try {
            // Stops at the end of the deflate stream. Without the check below, truncated input
            // would make inflate keep returning 0 and the loop would spin forever.
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // truncated input: no more data can be produced
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                baos.write(buf, 0, n);
            }
        } catch (Exception e) {
            // errors are ignored; whatever was produced so far is returned
        } finally {
            inflater.end();
            try {
                baos.close();
            } catch (Exception ignored) {}
        }
        // Empty input breaks on the first pass and yields an empty array.
        return baos.toByteArray();
    }
}
