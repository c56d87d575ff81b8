/*
 * Holds an encrypted DM: base64 ciphertext and nonce, the recipient key envelope, both DNIs and an
 * optional envelope for the sender's own device. Every field is public final and set once in the
 * constructor.
 */
package net.jalrimex.ptt.core.messaging;

/**
 * Holds the encrypted form of a DM.
 */
public class EncryptedMessageBundle {
    public final String ciphertextB64;
    public final String nonceB64;
    public final String keyEnvelope;
    public final String senderDni;
    public final String recipientDni;
    /** Key envelope for the sender's own device; may be null. */
    public final String selfKeyEnvelope;

    public EncryptedMessageBundle(String ciphertextB64, String nonceB64, String keyEnvelope,
                                   String senderDni, String recipientDni) {
        // Delegates to the full constructor with a null self envelope.
        this(ciphertextB64, nonceB64, keyEnvelope, senderDni, recipientDni, null);
    }

    public EncryptedMessageBundle(String ciphertextB64, String nonceB64, String keyEnvelope,
                                  String senderDni, String recipientDni, String selfKeyEnvelope) {
        this.ciphertextB64 = ciphertextB64;
        this.nonceB64 = nonceB64;
        this.keyEnvelope = keyEnvelope;
        this.senderDni = senderDni;
        this.recipientDni = recipientDni;
        this.selfKeyEnvelope = selfKeyEnvelope;
    }
}
