package net.jalrimex.ptt.core.voice;

import org.json.JSONObject;

/** Private-call voice frame held until its key is available. */
public final class VoicePendingPrivateFrame {
    public final JSONObject envelope;
    public final String voiceTransport;

    /**
     * Keeps the given references, so later changes to the envelope show in the queued frame.
     */
    public VoicePendingPrivateFrame(JSONObject envelope, String voiceTransport) {
        this.envelope = envelope;
        this.voiceTransport = voiceTransport;
    }
}
