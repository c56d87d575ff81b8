package net.jalrimex.ptt.core.codec;

public interface PttAudioDecoder {

    /**
     * Reads inByteCount bytes from inByteOffset and writes PCM into outputPcmInt16 starting at
     * outputPcmInt16Offset.
     */
    int decode(
            byte[] in,
            int inByteOffset,
            int inByteCount,
            short[] outputPcmInt16,
            int outputPcmInt16Offset,
            int outputPcmInt16Length,
            boolean decodeFec);

    /**
     * Decodes one transport payload to PCM returned as bytes.
     */
    byte[] decodeToByteArray(byte[] payloadRaw, boolean decodeFec);

    boolean isReleased();

    void release();
}
