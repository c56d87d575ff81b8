package net.jalrimex.ptt.core.codec;

/**
 * Voice path encoder.
 */
public interface PttAudioEncoder {

    /**
     * DTX is discontinuous transmission, so silence may encode to few bytes.
     */
    void setDtx(boolean enable);

    /**
     * @param inPcmShort one frame of PCM short samples (see {@link PttAudioCodecConstants#FRAME_SAMPLES}).
     * @return wire payload bytes.
     */
    byte[] encode(short[] inPcmShort, int inputPcmStart, int maxPacketBytes);

    boolean isReleased();

    void release();
}
