/*
 * Immutable snapshot of TX and RX state that VoiceEncryptionUiFactory.resolve reads to choose an
 * encryption label. Some string fields are normalized from null to "" at construction. The three
 * local key id fields keep null, and resolve checks those for null before use.
 */
package net.jalrimex.ptt.core.protocol;

/** Snapshot of app state needed to decide how to represent voice encryption (no Android types). */
public final class VoiceEncryptionInputs {
    /**
     * Gates the unencrypted-transmit branch in resolve, together with isDniTarget and the two TX
     * encryption flags.
     */
    public final boolean txOrVox;
    public final boolean rxActive;
    public final String rxDestinationTGType;
    public final String rxDestinationLabel;
    public final String targetPeerDniDigits;

    /**
     * isActiveVoiceTxEncrypted is acted on only when this is true, so a transmission that has not
     * been evaluated never flashes as unencrypted.
     */
    public final boolean isTxVoiceEncryptionEvaluated;
    public final boolean isActiveVoiceTxEncrypted;
    public final boolean isRxVoiceGroupTrafficUnencrypted;
    /**
     * resolve compares this case-insensitively with localKeyIdForRxDestination to set
     * groupKeyMatch.
     */
    public final String rxVoiceRemoteGroupKeyId;
    public final int rxDestinationTGID;
    /**
     * May be null; resolve then reports no match for a remote key id.
     */
    public final String localKeyIdForRxDestination;
    public final String localKeyIdForTargetTGID;
    public final boolean isActiveVoiceRxEncrypted;
    /**
     * Fallback key id shown for group RX when there is no remote key id and RX is not marked
     * encrypted; may be null.
     */
    public final String rxChannelLocalKeyId;
    /** True when talk target resolves as DNI. */
    public final boolean isDniTarget;
    /** RX destination type is DNI (direct/secure peer). */
    public final boolean isRxFromDni;

    /** RX destination is group, broadcast, or unresolved label (not a DNI peer). */
    public final boolean isRxGroupOrBroadcast;

    public VoiceEncryptionInputs(
            boolean txOrVox,
            boolean rxActive,
            String rxDestinationTGType,
            String rxDestinationLabel,
            String targetPeerDniDigits,
            boolean isTxVoiceEncryptionEvaluated,
            boolean isActiveVoiceTxEncrypted,
            boolean isRxVoiceGroupTrafficUnencrypted,
            String rxVoiceRemoteGroupKeyId,
            int rxDestinationTGID,
            String localKeyIdForRxDestination,
            String localKeyIdForTargetTGID,
            boolean isActiveVoiceRxEncrypted,
            String rxChannelLocalKeyId,
            boolean isDniTarget,
            boolean isRxFromDni,
            boolean isRxGroupOrBroadcast) {
        this.txOrVox = txOrVox;
        this.rxActive = rxActive;
        // Null inputs for these string fields are stored as "".
        this.rxDestinationTGType = rxDestinationTGType != null ? rxDestinationTGType : "";
        this.rxDestinationLabel = rxDestinationLabel != null ? rxDestinationLabel : "";
        this.targetPeerDniDigits = targetPeerDniDigits != null ? targetPeerDniDigits : "";
        this.isTxVoiceEncryptionEvaluated = isTxVoiceEncryptionEvaluated;
        this.isActiveVoiceTxEncrypted = isActiveVoiceTxEncrypted;
        this.isRxVoiceGroupTrafficUnencrypted = isRxVoiceGroupTrafficUnencrypted;
        this.rxVoiceRemoteGroupKeyId = rxVoiceRemoteGroupKeyId != null ? rxVoiceRemoteGroupKeyId : "";
        this.rxDestinationTGID = rxDestinationTGID;
        // These key ids are stored exactly as passed, null included.
        this.localKeyIdForRxDestination = localKeyIdForRxDestination;
        this.localKeyIdForTargetTGID = localKeyIdForTargetTGID;
        this.isActiveVoiceRxEncrypted = isActiveVoiceRxEncrypted;
        this.rxChannelLocalKeyId = rxChannelLocalKeyId;
        this.isDniTarget = isDniTarget;
        this.isRxFromDni = isRxFromDni;
        this.isRxGroupOrBroadcast = isRxGroupOrBroadcast;
    }
}
