package net.jalrimex.ptt.core.voice;

/**
 * Outcome of the RX ciphertext decrypt branch.
 */
public final class VoiceRxDecryptCiphertextResult {
    public enum Status {
        /** {@code opusPayload} holds the decrypted payload. */
        DECODED,
        /** Caller returns early; no payload. */
        EARLY_RETURN
    }

    /**
     * EARLY_RETURN always carries null. DECODED carries whatever was passed in, with no null
     * check.
     */
    public final Status status;
    public final byte[] opusPayload;

    private VoiceRxDecryptCiphertextResult(Status status, byte[] opusPayload) {
        this.status = status;
        this.opusPayload = opusPayload;
    }

    public static VoiceRxDecryptCiphertextResult decoded(byte[] opusPayload) {
        return new VoiceRxDecryptCiphertextResult(Status.DECODED, opusPayload);
    }

    public static VoiceRxDecryptCiphertextResult earlyReturn() {
        return new VoiceRxDecryptCiphertextResult(Status.EARLY_RETURN, null);
    }
}
