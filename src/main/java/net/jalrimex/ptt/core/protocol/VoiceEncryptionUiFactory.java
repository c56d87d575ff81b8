/*
 * Maps a VoiceEncryptionInputs snapshot to a VoiceEncryptionDecision through an ordered chain of
 * checks, where the first match wins. The order is: RX from a DNI peer, then unencrypted non-DNI
 * TX, then group or broadcast RX, then a DNI talk target, then a local TX key, and finally no key.
 */
package net.jalrimex.ptt.core.protocol;

/**
 * Android-free decision logic for voice-encryption label resolution.
 */
public final class VoiceEncryptionUiFactory {

    private VoiceEncryptionUiFactory() {}

    public static VoiceEncryptionDecision resolve(VoiceEncryptionInputs in) {
        // RX from a DNI peer outranks everything, even a transmission in progress.
        if (in.rxActive && in.isRxFromDni) {
            return new VoiceEncryptionDecision(
                    VoiceEncryptionLabelKind.RSA_KEYPAIR, "", true, false, false);
        }

        // DNI targets are excluded here because they fall through to the RSA_KEYPAIR case further
        // down.
        if (in.txOrVox && !in.isDniTarget && in.isTxVoiceEncryptionEvaluated
                && !in.isActiveVoiceTxEncrypted) {
            return new VoiceEncryptionDecision(
                    VoiceEncryptionLabelKind.UNENCRYPTED, "", false, false, true);
        }

        // Within group RX, an explicit unencrypted flag wins first, then a remote key id, then
        // RX-encrypted, then the channel's local key.
        if (in.rxActive && in.isRxGroupOrBroadcast) {
            if (in.isRxVoiceGroupTrafficUnencrypted) {
                return new VoiceEncryptionDecision(
                        VoiceEncryptionLabelKind.UNENCRYPTED, "", false, false, true);
            }
            String rxKeyId = in.rxVoiceRemoteGroupKeyId;
            if (rxKeyId.length() > 0) {
                String local = in.localKeyIdForRxDestination;
                // Case-insensitive comparison: a remote "ab12" against a local "AB12" gives match
                // true. A null local key gives false.
                boolean match = local != null && rxKeyId.equalsIgnoreCase(local);
                return new VoiceEncryptionDecision(
                        VoiceEncryptionLabelKind.GROUP_KEY_ID, rxKeyId, false, match, false);
            }
            if (in.isActiveVoiceRxEncrypted) {
                return new VoiceEncryptionDecision(
                        VoiceEncryptionLabelKind.RSA_KEYPAIR, "", true, false, false);
            }
            String chKey = in.rxChannelLocalKeyId;
            if (chKey != null && chKey.length() > 0) {
                return new VoiceEncryptionDecision(
                        VoiceEncryptionLabelKind.GROUP_KEY_ID, chKey, true, false, false);
            }
            return new VoiceEncryptionDecision(
                    VoiceEncryptionLabelKind.NO_KEY_SET, "", true, false, false);
        }

        if (in.isDniTarget) {
            return new VoiceEncryptionDecision(
                    VoiceEncryptionLabelKind.RSA_KEYPAIR, "", true, false, false);
        }

        // Reached only when no RX branch applied and the target is not a DNI peer.
        String localTxKey = in.localKeyIdForTargetTGID;
        if (localTxKey != null && localTxKey.length() != 0) {
            return new VoiceEncryptionDecision(
                    VoiceEncryptionLabelKind.GROUP_KEY_ID, localTxKey, true, false, false);
        }

        return new VoiceEncryptionDecision(
                VoiceEncryptionLabelKind.NO_KEY_SET, "", true, false, false);
    }
}
