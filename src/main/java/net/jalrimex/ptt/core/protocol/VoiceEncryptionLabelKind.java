/*
 * Kinds of voice-encryption label that VoiceEncryptionUiFactory.resolve can choose.
 */
package net.jalrimex.ptt.core.protocol;

public enum VoiceEncryptionLabelKind {
    RSA_KEYPAIR,
    UNENCRYPTED,
    NO_KEY_SET,
    GROUP_KEY_ID,
}
