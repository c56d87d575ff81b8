/*
 * Builds socket listeners for three inbound media-plane events. Each one first marks inbound
 * activity, then hands a JSONObject first argument to a handler supplied by the caller. The voice
 * v2 and UDP token listeners pass the JSONObject through unchanged, while the group-info listener
 * parses it and forwards only a non-null result. Missing or non-JSONObject arguments are dropped
 * silently, but the activity mark has already happened. Handlers run on whichever thread invokes
 * the listener's call.
 */
package net.jalrimex.ptt.core.realtime;

import net.jalrimex.ptt.core.protocol.PttSocketListener;
import net.jalrimex.ptt.core.protocol.PttSocketPayloads;
import net.jalrimex.ptt.core.session.PttSocketInboundMarker;

import org.json.JSONObject;

/** JVM registration helpers for media-plane inbound (voice v2, group info, UDP token JSON). */
public final class PttSocketMediaListeners {

    public interface VoiceDataV2Handler {
        void onVoiceDataV2(JSONObject payload, String transport);
    }

    public interface GroupInfoHandler {
        void onGroupInfo(PttSocketPayloads.GroupInfoPayload payload);
    }

    public interface UdpSessionTokenJsonHandler {
        void onUdpSessionTokenJson(JSONObject data);
    }

    private PttSocketMediaListeners() {}

    /**
     * Returns args[0] only when it is a JSONObject. A null array, an empty array or any other type
     * gives null; for example, a String first argument yields null.
     */
    public static JSONObject voiceDataV2JsonOrNull(Object[] args) {
        if (args == null || args.length < 1) return null;
        return args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
    }

    public static PttSocketListener voiceDataV2Tcp(
            final PttSocketInboundMarker inboundMarker,
            final VoiceDataV2Handler handler) {
        // Both dependencies are checked when the listener is built, so a missing one fails here
        // rather than inside a later socket callback.
        if (inboundMarker == null || handler == null) {
            throw new IllegalArgumentException("null");
        }
        return new PttSocketListener() {
            @Override
            public void call(Object... args) {
                // Marked before the arguments are validated, so even a malformed frame counts as
                // activity for staleness tracking.
                inboundMarker.markInboundActivity();
                JSONObject payload = voiceDataV2JsonOrNull(args);
                if (payload != null) {
                    // The transport label is fixed to "TCP" for every payload this listener
                    // delivers.
                    handler.onVoiceDataV2(payload, "TCP");
                }
            }
        };
    }

    public static PttSocketListener groupInfo(
            final PttSocketInboundMarker inboundMarker,
            final GroupInfoHandler handler) {
        if (inboundMarker == null || handler == null) {
            throw new IllegalArgumentException("null");
        }
        return new PttSocketListener() {
            @Override
            public void call(Object... args) {
                inboundMarker.markInboundActivity();
                if (args == null || args.length < 1 || !(args[0] instanceof JSONObject)) {
                    return;
                }
                PttSocketPayloads.GroupInfoPayload gi =
                        PttSocketPayloads.parseGroupInfo((JSONObject) args[0]);
                // A null parse result means the payload is skipped and the handler is not
                // notified.
                if (gi != null) {
                    handler.onGroupInfo(gi);
                }
            }
        };
    }

    public static PttSocketListener udpSessionTokenJson(
            final PttSocketInboundMarker inboundMarker,
            final UdpSessionTokenJsonHandler handler) {
        if (inboundMarker == null || handler == null) {
            throw new IllegalArgumentException("null");
        }
        return new PttSocketListener() {
            @Override
            public void call(Object... args) {
                inboundMarker.markInboundActivity();
                if (args == null || args.length < 1 || !(args[0] instanceof JSONObject)) {
                    return;
                }
                // No parsing happens here; the handler receives the JSONObject exactly as it
                // arrived.
                handler.onUdpSessionTokenJson((JSONObject) args[0]);
            }
        };
    }
}
