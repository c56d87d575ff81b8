package net.jalrimex.ptt.core.codec;

public interface PttAudioDecoder {

    /**
     * Reads inByteCount bytes from inByteOffset and writes PCM into inPcmInt16 starting at
     * outputPcmInt16Offset.
     */
    int decode(
            byte[] in,
            int inByteOffset,
            int inByteCount,
            short[] inPcmInt16,
            int outputPcmInt16Offset,
            int outputPcmInt16Length,
            boolean decodeFec);

    /**
     * Decodes one transport payload to PCM returned as bytes.
     */
    byte[] decodeToByteArray(byte[] payloadRaw, boolean encodedMediaIsOpus);

    boolean isReleased();

    void release();
}
