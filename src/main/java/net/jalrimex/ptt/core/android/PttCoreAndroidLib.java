package net.jalrimex.ptt.core.android;

/**
 * Marker type for the Android library module.
 */
public final class PttCoreAndroidLib {

    /**
     * No instances are allowed; the class exists only as a type.
     */
    private PttCoreAndroidLib() {
    }
}
