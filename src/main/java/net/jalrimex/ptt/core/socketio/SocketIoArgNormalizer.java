package net.jalrimex.ptt.core.socketio;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normalizes common Socket.IO argument shapes to {@link JSONObject}.
 */
public final class SocketIoArgNormalizer {
    private SocketIoArgNormalizer() {
    }

    /**
     * @return payload object when present; {@code null} if not an object-like shape.
     */
    public static JSONObject jsonObjectFromSocketEventArg(Object arg) {
        if (arg == null) {
            return null;
        }
        if (arg instanceof JSONObject) {
            return (JSONObject) arg;
        }
        // Strings are parsed as JSON text; malformed text gives null instead of throwing.
        if (arg instanceof String) {
            try {
                return new JSONObject((String) arg);
            } catch (JSONException ignored) {
                return null;
            }
        }
        // Map conversion errors are swallowed, so callers only ever get an object or null.
        if (arg instanceof Map) {
            try {
                return new JSONObject((Map<?, ?>) arg);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }
}
