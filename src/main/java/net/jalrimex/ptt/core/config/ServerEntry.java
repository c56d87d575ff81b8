/*
 * Immutable server record of base URL, label and built-in flag, with JSON round-trip and a helper
 * that pulls out the host for display.
 */
package net.jalrimex.ptt.core.config;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerEntry {
    private final String baseUrl;
    private final String label;
    private final boolean builtIn;

    public ServerEntry(String baseUrl, String label, boolean builtIn) {
        this.baseUrl = baseUrl;
        this.label = label;
        this.builtIn = builtIn;
    }

    public String getBaseUrl() { return baseUrl; }
    public String getLabel() { return label; }
    public boolean isBuiltIn() { return builtIn; }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("baseUrl", baseUrl);
        obj.put("label", label);
        obj.put("builtIn", builtIn);
        return obj;
    }

    public static ServerEntry fromJson(JSONObject obj) throws JSONException {
        return new ServerEntry(
                obj.getString("baseUrl"),
                obj.optString("label", ""),
                obj.optBoolean("builtIn", false)
        );
    }

    /**
     * Host portion for UI: strips scheme, path, and port so the user sees only e.g. {@code example.com}.
     */
    public static String hostForUiDisplay(String baseUrl) {
        // A null baseUrl throws here.
        String b = baseUrl.trim();
        try {
            // URI.create throws on malformed input, and getHost is null without a scheme, as in
            // "example.com:8080"; both cases fall to manual parsing.
            URI uri = URI.create(b);
            String host = uri.getHost();
            if (host != null && !host.isEmpty()) {
                return host;
            }
        } catch (Exception ignored) {
        }
        String s = b;
        int schemeEnd = s.indexOf("://");
        if (schemeEnd >= 0) {
            s = s.substring(schemeEnd + 3);
        }
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        int colon = s.indexOf(':');
        if (colon >= 0) {
            s = s.substring(0, colon);
        }
        return s;
    }
}
