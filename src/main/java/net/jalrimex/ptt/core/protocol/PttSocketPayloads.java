/*
 * Turns the JSON arguments of socket events into small immutable holder objects, filling in
 * defaults for missing fields. Most parsers return null when the input is null or has no usable
 * key field. parseUdpSessionToken instead throws JSONException, because its token is required. The
 * authenticated-event helpers treat an absent value as success and build a log fragment for the
 * talkgroup id.
 */
package net.jalrimex.ptt.core.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public final class PttSocketPayloads {

    private PttSocketPayloads() {
    }

    /**
     * Token with its lifetime in seconds, as produced by parseSessionToken.
     */
    public static final class SessionTokenPayload {
        public final String token;
        public final int expiresInSeconds;

        public SessionTokenPayload(String token, int expiresInSeconds) {
            this.token = token;
            this.expiresInSeconds = expiresInSeconds;
        }
    }

    /**
     * skeKey and routeId stay null when their JSON field was absent or empty; the arrays are
     * stored as received.
     */
    public static final class UdpSessionTokenPayload {
        public final String token;
        public final int udpPort;
        public final int expiresIn;
        public final byte[] skeKey;
        public final byte[] routeId;

        public UdpSessionTokenPayload(String token,
                                      int udpPort,
                                      int expiresIn,
                                      byte[] skeKey,
                                      byte[] routeId) {
            this.token = token;
            this.udpPort = udpPort;
            this.expiresIn = expiresIn;
            this.skeKey = skeKey;
            this.routeId = routeId;
        }
    }

    public static final class UdpFallbackPayload {
        public final int durationMs;

        public UdpFallbackPayload(int durationMs) {
            this.durationMs = durationMs;
        }
    }

    public static final class GroupInfoPayload {
        public final int id;
        public final String label;
        public final String tgType;

        public GroupInfoPayload(int id, String label, String tgType) {
            this.id = id;
            this.label = label;
            this.tgType = tgType;
        }
    }

    /**
     * Returns true only when the first argument is a JSONObject whose ok is true. Empty or null
     * args, a non-object first argument, or a missing ok all give false.
     */
    public static boolean parseResumeSessionAck(Object[] args) {
        if (args == null || args.length == 0) {
            return false;
        }
        Object first = args[0];
        if (!(first instanceof JSONObject)) {
            return false;
        }
        return ((JSONObject) first).optBoolean("ok", false);
    }

    public static SessionTokenPayload parseSessionToken(JSONObject data) {
        if (data == null) {
            return null;
        }
        // An empty token is treated like a missing one, so the caller gets null rather than a
        // holder with an unusable token.
        String token = data.optString("token", null);
        if (token == null || token.isEmpty()) {
            return null;
        }
        // Defaults to 60 when expiresIn is absent or not numeric.
        int expiresSec = data.optInt("expiresIn", 60);
        return new SessionTokenPayload(token, expiresSec);
    }

    /**
     * The token is mandatory: getString throws JSONException when it is missing, and that
     * exception reaches the caller.
     */
    public static UdpSessionTokenPayload parseUdpSessionToken(JSONObject data, int defaultUdpPort)
            throws JSONException {
        if (data == null) {
            throw new JSONException("null payload");
        }
        String token = data.getString("token");
        int udpPort = defaultUdpPort;
        // optInt keeps the default, so a present but non-numeric udpPort also yields
        // defaultUdpPort.
        if (data.has("udpPort")) {
            udpPort = data.optInt("udpPort", defaultUdpPort);
        }
        // The default here is 300000, not the 60 used by parseSessionToken, and the value is
        // passed through unchanged.
        int expiresIn = data.optInt("expiresIn", 300000);

        byte[] skeKey = null;
        byte[] routeId = null;
        // An empty default makes an absent field and an empty field both skip decoding, so the key
        // stays null.
        String skeKeyB64 = data.optString("skeKey", "");
        if (!skeKeyB64.isEmpty()) {
            skeKey = Base64Url.decodeLenient(skeKeyB64);
        }
        String routeB64 = data.optString("udpRouteId", "");
        if (!routeB64.isEmpty()) {
            routeId = Base64Url.decodeLenient(routeB64);
        }
        return new UdpSessionTokenPayload(token, udpPort, expiresIn, skeKey, routeId);
    }

    public static UdpFallbackPayload parseUdpFallback(JSONObject data) {
        if (data == null) {
            return null;
        }
        // durationMs defaults to 30000 when the field is absent.
        return new UdpFallbackPayload(data.optInt("durationMs", 30000));
    }

    public static GroupInfoPayload parseGroupInfo(JSONObject data) {
        if (data == null) {
            return null;
        }
        // A missing id becomes -1, and any negative id makes the payload rejected; id 0 is
        // accepted.
        int id = data.optInt("id", -1);
        if (id < 0) {
            return null;
        }
        String label = data.optString("label", "");
        // A missing label becomes "" and a missing tgType becomes "G".
        String tgType = data.optString("tgType", "G");
        return new GroupInfoPayload(id, label, tgType);
    }

    /**
     * A missing or unrecognized argument, or a missing {@code authenticated} field, counts as authenticated.
     */
    public static boolean authenticatedEventOk(Object arg) {
        if (arg == null) {
            return true;
        }
        // Only an explicit Boolean false, or a JSONObject whose authenticated is false, yields
        // false.
        if (arg instanceof Boolean) {
            return (Boolean) arg;
        }
        if (arg instanceof JSONObject) {
            return ((JSONObject) arg).optBoolean("authenticated", true);
        }
        return true;
    }

    /**
     * For example, {"myTGID":42} gives "myTGID=42". A present but non-integer value prints -999,
     * the optInt default.
     */
    public static String authenticatedEventMyTgIdLogPart(JSONObject data) {
        if (data == null) {
            return "myTGID=(absent)";
        }
        if (data.has("myTGID")) {
            return "myTGID=" + data.optInt("myTGID", -999);
        }
        return "myTGID=(absent)";
    }
}
