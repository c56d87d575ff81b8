package net.jalrimex.ptt.core.voice;

/**
 * Chooses how a voice TX frame is encrypted before it goes on the wire.
 */
public final class VoiceTxFramePlan {
    public enum Kind {
        /** AES-256-GCM key available. */
        GCM256,
        /** Legacy CBC key available. */
        LEGACY_CBC,
        /** No key; frame goes out unencrypted. */
        PLAIN_VOICE_HANDLER,
        /** Private encrypted session expected but no floor key — do not emit. */
        ABORT_PRIVATE_NO_FLOOR_KEY,
    }

    public final Kind kind;
    public final String groupKeyFieldForWire;
    public final boolean activeVoiceTxEncrypted;

    private VoiceTxFramePlan(
            Kind kind,
            String groupKeyFieldForWire,
            boolean activeVoiceTxEncrypted) {
        this.kind = kind;
        this.groupKeyFieldForWire = groupKeyFieldForWire;
        this.activeVoiceTxEncrypted = activeVoiceTxEncrypted;
    }

    public static VoiceTxFramePlan plan(VoiceTxFrameInputs in) {
        String groupKeyField = null;
        // Aborts only on the first frame, and a legacy CBC key does not prevent it. Later frames
        // fall through to CBC or plain.
        if (in.emitCount == 0 && !in.hasGcm256Key && in.privateCallExpectsEncryptedSession && !in.useGroupEncryption) {
            return new VoiceTxFramePlan(Kind.ABORT_PRIVATE_NO_FLOOR_KEY, null, false);
        }
        // GCM wins when both keys exist.
        if (in.hasGcm256Key) {
            if (in.useGroupEncryption && in.groupTxKeyIdForEmit != null) {
                // A key id of "7" gives "GRP:v1:7".
                groupKeyField = "GRP:v1:" + in.groupTxKeyIdForEmit;
            }
            return new VoiceTxFramePlan(Kind.GCM256, groupKeyField, true);
        }
        if (in.hasLegacyCbcKey) {
            return new VoiceTxFramePlan(Kind.LEGACY_CBC, null, true);
        }
        // Reached with no key of either kind, so activeVoiceTxEncrypted is false.
        return new VoiceTxFramePlan(Kind.PLAIN_VOICE_HANDLER, null, false);
    }
}
