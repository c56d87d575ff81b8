/*
 * Shared codec parameters: mono 8 kHz audio in 160-sample frames, which is 20 ms per frame.
 */
package net.jalrimex.ptt.core.codec;

public final class PttAudioCodecConstants {

    public static final int SAMPLE_RATE = 8000;
    public static final int FRAME_SAMPLES = 160;
    public static final int CHANNELS = 1;
    /** Opus {@code OPUS_APPLICATION_VOIP}. */
    public static final int APPLICATION_VOIP = 2048;

    private PttAudioCodecConstants() {}
}
