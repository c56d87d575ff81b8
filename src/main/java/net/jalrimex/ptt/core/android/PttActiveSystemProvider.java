package net.jalrimex.ptt.core.android;

/**
 * Supplies the active PTT system id.
 */
public interface PttActiveSystemProvider {

    /**
     * Single-method interface, so a lambda or method reference can implement it.
     */
    String getActiveSystemId();
}
