/*
 * Closes each given resource in turn and ignores whatever any close throws.
 */
package net.jalrimex.ptt.core.util;

import java.io.Closeable;

/**
 * Closes streams on cleanup paths where a close failure must not hide the original outcome.
 */
public final class IoCloser {
    private IoCloser() {}

    /** Nulls are skipped; IOException and RuntimeException from close() are swallowed. */
    public static void closeSilently(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c == null) continue;
            try {
                // The catch takes any Exception, not only IOException, so one failing close does
                // not stop the ones after it; Errors still propagate.
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
