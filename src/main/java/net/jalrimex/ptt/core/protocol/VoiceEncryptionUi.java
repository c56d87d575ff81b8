/*
 * Holds the final label text, its ARGB color and the flash flag for rendering.
 */
package net.jalrimex.ptt.core.protocol;

/** Resolved voice-encryption UI strings/color for direct live text rendering. */
public final class VoiceEncryptionUi {
    public final String text;
    /** ARGB color int, e.g. {@code 0xFF21C55D}. */
    public final int textColorArgb;
    /** True when the label should flash as unencrypted. */
    public final boolean flashUnencrypted;

    /**
     * The two-argument form never flashes.
     */
    public VoiceEncryptionUi(String text, int textColorArgb) {
        this(text, textColorArgb, false);
    }

    public VoiceEncryptionUi(String text, int textColorArgb, boolean flashUnencrypted) {
        this.text = text;
        this.textColorArgb = textColorArgb;
        this.flashUnencrypted = flashUnencrypted;
    }
}
