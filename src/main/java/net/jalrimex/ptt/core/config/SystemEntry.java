/*
 * Immutable system record of an id, label, CA certificate PEM, built-in flag and server list,
 * serialised to and from JSON with the servers nested as an array.
 */
package net.jalrimex.ptt.core.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemEntry {
    private final String systemId;
    private final String label;
    private final String caCertPem;
    private final boolean builtIn;
    /**
     * The list is stored and returned as given, so the caller and this object share it and changes
     * through either are visible to both.
     */
    private final List<ServerEntry> servers;

    public SystemEntry(String systemId, String label, String caCertPem,
                       boolean builtIn, List<ServerEntry> servers) {
        this.systemId = systemId;
        this.label = label;
        this.caCertPem = caCertPem;
        this.builtIn = builtIn;
        this.servers = servers;
    }

    public String getSystemId() { return systemId; }
    public String getLabel() { return label; }
    public String getCaCertPem() { return caCertPem; }
    public boolean isBuiltIn() { return builtIn; }
    public List<ServerEntry> getServers() { return servers; }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("systemId", systemId);
        obj.put("label", label);
        obj.put("caCertPem", caCertPem);
        obj.put("builtIn", builtIn);
        JSONArray srvArr = new JSONArray();
        // A null server list throws here.
        for (ServerEntry s : servers) srvArr.put(s.toJson());
        obj.put("servers", srvArr);
        return obj;
    }

    public static SystemEntry fromJson(JSONObject obj) throws JSONException {
        // A missing servers array yields an empty list; any element that is not an object or lacks
        // baseUrl makes the whole parse throw.
        JSONArray srvArr = obj.optJSONArray("servers");
        List<ServerEntry> servers = new ArrayList<>();
        if (srvArr != null) {
            for (int i = 0; i < srvArr.length(); i++) {
                servers.add(ServerEntry.fromJson(srvArr.getJSONObject(i)));
            }
        }
        return new SystemEntry(
                obj.getString("systemId"),
                obj.optString("label", "Imported System"),
                obj.optString("caCertPem", ""),
                obj.optBoolean("builtIn", false),
                servers
        );
    }
}
