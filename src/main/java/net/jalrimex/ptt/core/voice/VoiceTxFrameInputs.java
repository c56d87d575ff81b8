/*
 * Immutable bundle of per-frame facts that VoiceTxFramePlan.plan reads to choose GCM, legacy CBC,
 * plain sending, or abort.
 */
package net.jalrimex.ptt.core.voice;

/**
 * Inputs for choosing the voice TX frame encryption mode.
 */
public final class VoiceTxFrameInputs {
    /**
     * plan treats 0 as the first frame. Only then can a private call with no GCM key and no group
     * encryption abort.
     */
    public final int emitCount;
    public final boolean useGroupEncryption;
    /**
     * Read only when hasGcm256Key and useGroupEncryption are both true; then it becomes the wire
     * key field "GRP:v1:" plus this id.
     */
    public final String groupTxKeyIdForEmit;
    public final boolean hasGcm256Key;
    public final boolean hasLegacyCbcKey;
    public final boolean privateCallExpectsEncryptedSession;

    public VoiceTxFrameInputs(
            int emitCount,
            boolean useGroupEncryption,
            String groupTxKeyIdForEmit,
            boolean hasGcm256Key,
            boolean hasLegacyCbcKey,
            boolean privateCallExpectsEncryptedSession) {
        this.emitCount = emitCount;
        this.useGroupEncryption = useGroupEncryption;
        this.groupTxKeyIdForEmit = groupTxKeyIdForEmit;
        this.hasGcm256Key = hasGcm256Key;
        this.hasLegacyCbcKey = hasLegacyCbcKey;
        this.privateCallExpectsEncryptedSession = privateCallExpectsEncryptedSession;
    }
}
