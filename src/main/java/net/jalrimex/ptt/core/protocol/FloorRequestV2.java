/*
 * Assembles the version 2 floor request as a JSONObject. v is fixed at 2, and each other field is
 * filled with its argument unchanged.
 */
package net.jalrimex.ptt.core.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds floor_request v2 wire JSON.
 * Does not sign; callers pass precomputed talkspurtSig and srcPubKey.
 */
public final class FloorRequestV2 {
    private FloorRequestV2() {
    }

    public static JSONObject build(
            String srcDni,
            Object tgid,
            long ts,
            int talkspurtIteration,
            String talkspurtUUID,
            String talkspurtSigB64,
            String srcPublicKeyB64,
            String keyBase64UrlNoPad) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("v", 2);
        o.put("srcDni", srcDni);
        // tgid is taken as an Object and stored as given, so its JSON type follows the caller's
        // value.
        o.put("tgid", tgid);
        o.put("ts", ts);
        o.put("talkspurt", talkspurtIteration);
        o.put("talkspurtUUID", talkspurtUUID);
        o.put("talkspurtSig", talkspurtSigB64);
        o.put("srcPubKey", srcPublicKeyB64);
        // For null or empty input, the key field is left out entirely instead of being sent empty.
        if (keyBase64UrlNoPad != null && keyBase64UrlNoPad.length() > 0) {
            o.put("key", keyBase64UrlNoPad);
        }
        return o;
    }
}
