/*
 * Result of VoiceEncryptionUiFactory.resolve: the label kind, the key id to show, whether to use
 * the default text color, whether the remote group key matched, and whether to flash as
 * unencrypted.
 */
package net.jalrimex.ptt.core.protocol;

/** Structured, Android-free outcome of the voice-encryption decision tree. */
public final class VoiceEncryptionDecision {
    public final VoiceEncryptionLabelKind kind;
    public final String groupKeyId;
    public final boolean useDefaultTextColor;
    public final boolean groupKeyMatch;
    public final boolean flashUnencrypted;

    public VoiceEncryptionDecision(
            VoiceEncryptionLabelKind kind,
            String groupKeyId,
            boolean useDefaultTextColor,
            boolean groupKeyMatch,
            boolean flashUnencrypted) {
        this.kind = kind;
        // Null becomes "", so readers of groupKeyId need no null check.
        this.groupKeyId = groupKeyId != null ? groupKeyId : "";
        this.useDefaultTextColor = useDefaultTextColor;
        this.groupKeyMatch = groupKeyMatch;
        this.flashUnencrypted = flashUnencrypted;
    }
}
