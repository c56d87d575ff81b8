/*
 * Derives routing identifiers for voice v2: the AAD suffix from an envelope tgid or an outbound
 * target, the sender peer key, the tgid value to send, and the route key strings "d:<dni>" or
 * "g:<group>". A DNI is recognized when DniCalculator.normalize returns non-null; anything else is
 * treated as a numeric talkgroup.
 */
package net.jalrimex.ptt.core.protocol;

import net.jalrimex.ptt.core.identity.DniCalculator;

import org.json.JSONObject;

/**
 * Voice v2 route and AAD helpers.
 */
public final class VoiceV2Routing {

    private VoiceV2Routing() {
    }

    public static final class ParsedVoiceRoute {
        /**
         * -1 for private DNI routes built by parseVoiceRouteFromEnv.
         */
        public final int routeGroup;
        /** Non-null when route is private DNI */
        public final String routeDni;

        public ParsedVoiceRoute(int routeGroup, String routeDni) {
            this.routeGroup = routeGroup;
            this.routeDni = routeDni;
        }

        public String routeKey() {
            return voiceIncomingRouteKey(routeGroup, routeDni);
        }

        /**
         * Uses the group id when it is 0 or more, otherwise the absolute hash of the DNI string,
         * otherwise -1.
         */
        public int routeHashId() {
            if (routeGroup >= 0) {
                return routeGroup;
            }
            if (routeDni != null) {
                return Math.abs(routeDni.hashCode());
            }
            return -1;
        }
    }

    public static String voiceAadSuffixFromEnv(JSONObject env) {
        if (env == null) {
            return "0";
        }
        try {
            // A String tgid gives the normalized DNI when recognized, otherwise only its digits;
            // for example, " 42 " gives "42". An Integer prints as decimal, and a Long is cut to
            // int first.
            Object tgid = env.opt("tgid");
            if (tgid instanceof String) {
                String s = ((String) tgid).trim();
                String dni = DniCalculator.normalize(s);
                if (dni != null) {
                    return dni;
                }
                return s.replaceAll("[^0-9]", "");
            }
            if (tgid instanceof Integer) {
                return String.valueOf((Integer) tgid);
            }
            if (tgid instanceof Long) {
                return String.valueOf(((Long) tgid).intValue());
            }
        } catch (Exception ignored) {
        }
        // Reached for other tgid types or after an exception; optInt yields 0 when tgid is not
        // numeric.
        return String.valueOf(env.optInt("tgid", 0));
    }

    public static String voicePeerKeyFromEnv(JSONObject env) {
        if (env == null) {
            return "";
        }
        // Prefers a 16-digit srcDni that passes DniCalculator.isValid, then srcUUID, and otherwise
        // returns "".
        String dni = env.optString("srcDni", "").trim().replaceAll("[^0-9]", "");
        if (dni.length() == 16 && DniCalculator.isValid(dni)) {
            return dni;
        }
        String uuid = env.optString("srcUUID", null);
        if (uuid != null && !uuid.isEmpty()) {
            return uuid;
        }
        return "";
    }

    /**
     * Makes the same choice as voiceAadRouteSuffix, so an outbound tgid and its AAD suffix agree:
     * a DNI string, or otherwise the talkgroup number.
     */
    public static Object voiceEnvelopeTgid(String targetDni, int fallbackTalkgroupId) {
        String peer = DniCalculator.normalize(targetDni);
        if (peer != null) {
            return peer;
        }
        return fallbackTalkgroupId;
    }

    public static String voiceAadRouteSuffix(String targetDni, int fallbackTalkgroupId) {
        String peer = DniCalculator.normalize(targetDni);
        if (peer != null) {
            return peer;
        }
        return String.valueOf(fallbackTalkgroupId);
    }

    /**
     * A 16-character DNI wins over the group. A negative group with no such DNI gives "".
     */
    public static String voiceIncomingRouteKey(int group, String dni) {
        if (dni != null && dni.length() == 16) {
            return "d:" + dni;
        }
        if (group >= 0) {
            return "g:" + group;
        }
        return "";
    }

    public static ParsedVoiceRoute parseVoiceRouteFromEnv(JSONObject env) {
        if (env == null || !env.has("tgid")) {
            return null;
        }
        Object raw = env.opt("tgid");
        // A String tgid is tried as a DNI first, then as a trimmed integer; a non-numeric string
        // gives null.
        if (raw instanceof String) {
            String s = DniCalculator.normalize((String) raw);
            if (s != null) {
                return new ParsedVoiceRoute(-1, s);
            }
            try {
                return new ParsedVoiceRoute(Integer.parseInt(((String) raw).trim()), null);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // An Integer is used directly and a Long is cut to int; other types go through optInt with
        // -1 as default.
        int g = raw instanceof Integer ? (Integer) raw : (raw instanceof Long ? ((Long) raw).intValue() : env.optInt("tgid", -1));
        return new ParsedVoiceRoute(g, null);
    }
}
