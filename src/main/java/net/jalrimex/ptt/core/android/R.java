package net.jalrimex.ptt.core.android;

/**
 * Empty stub {@code R} class for this package.
 */
public final class R {
    private R() {}
}
