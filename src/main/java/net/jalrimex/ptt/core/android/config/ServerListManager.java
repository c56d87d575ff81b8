/*
 * Keeps the PTT system list in default SharedPreferences: one built-in system, built from the
 * first bundled CA certificate asset and the constructor's base URL, followed by imported systems
 * stored as a single JSON array. Extra servers added to the built-in system are stored apart from
 * that array, under a key per system id. Every read re-parses preferences, and every change reads,
 * modifies and rewrites the JSON with apply(). The public methods are synchronized on the
 * instance, so these read-modify-write cycles do not interleave within one manager. The active
 * choice is stored as a system id plus a URL and is resolved against the current list each time.
 */
package net.jalrimex.ptt.core.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.provisioning.SystemCaImporter;
import net.jalrimex.ptt.core.config.ServerEntry;
import net.jalrimex.ptt.core.config.SystemEntry;

import org.json.JSONArray;

public class ServerListManager {

    /**
     * Holds only imported systems; the built-in system is never written under this key.
     */
    private static final String PREF_SYSTEM_LIST_V2  = "ptt_server_list_v2";
    private static final String PREF_ACTIVE_SYSTEM_ID = "active_system_id";
    private static final String PREF_ACTIVE_SERVER_URL = "active_server_url";

    /**
     * Counts imported systems only, so with the built-in system at most 16 systems are listed. The
     * per-system server cap includes the Default server of the built-in system.
     */
    private static final int MAX_IMPORTED_SYSTEMS = 15;
    private static final int MAX_SERVERS_PER_SYSTEM = 10;

    /** Base URL of the bundled default server. */
    private final String bundledBaseUrl;

    /**
     * Filled only by a successful certificate parse in getBuiltInSystem; null means none has
     * succeeded yet. The fallback path never sets these fields, so each later call scans the
     * assets again.
     */
    private String cachedBuiltInSystemId;
    private String cachedBuiltInLabel;
    private String cachedBuiltInCaPem;

    private final Context context;
    private final SharedPreferences prefs;

    public ServerListManager(Context context, String bundledBaseUrl) {
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.bundledBaseUrl = bundledBaseUrl;
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * Return the current list of systems. The bundled default system is always
     * first; imported systems follow in the order they were added.
     */
    public synchronized List<SystemEntry> getSystemList() {
        // Putting the built-in system at index 0 is what lets getActiveSelection fall back to
        // all.get(0).
        List<SystemEntry> result = new ArrayList<>();
        result.add(getBuiltInSystem());
        result.addAll(getImportedSystems());
        return result;
    }

    /** Merge bundled default server with persisted extras. */
    private SystemEntry materializeBuiltInWithServersFromPrefs() {
        List<ServerEntry> servers = new ArrayList<>();
        // The Default server comes from the constructor and is never persisted; saved extras
        // follow it in stored order.
        servers.add(new ServerEntry(bundledBaseUrl, "Default", /*isBuiltIn=*/true));
        for (ServerEntry extra : getAdditionalBuiltInServers(cachedBuiltInSystemId)) {
            servers.add(extra);
        }
        return new SystemEntry(cachedBuiltInSystemId, cachedBuiltInLabel, cachedBuiltInCaPem, true, servers);
    }

    public synchronized SystemEntry getBuiltInSystem() {
        // Once cached, the certificate is not read again; only the extra servers are re-read from
        // preferences on each call.
        if (cachedBuiltInSystemId != null) {
            return materializeBuiltInWithServersFromPrefs();
        }
        try {
            String bundledCaPem = "";
            // Takes the first .crt or .pem file in the asset listing order whose lowercased name
            // does not contain "platform_issuing".
            String[] assets = context.getAssets().list("certs");
            if (assets != null) {
                for (String asset : assets) {
                    if ((asset.endsWith(".crt") || asset.endsWith(".pem"))
                            && !asset.toLowerCase().contains("platform_issuing")) {
                        bundledCaPem = SystemCaImporter.readAsset(context, "certs/" + asset);
                        break;
                    }
                }
            }
            // Both "no matching asset" and "an empty asset" end here and lead to the fallback
            // system in the catch block.
            if (bundledCaPem.isEmpty()) {
                throw new IllegalStateException("No bundled system CA found");
            }

            // The three cache fields are assigned only after verification returns, so a throwing
            // verification leaves the cache empty.
            SystemCaImporter.ImportedSystemCa imported =
                    SystemCaImporter.verifyAndParseCaCert(context, bundledCaPem);
            cachedBuiltInSystemId = imported.systemId;
            cachedBuiltInLabel = imported.systemLabel;
            cachedBuiltInCaPem = imported.caPem;
            return materializeBuiltInWithServersFromPrefs();
        } catch (Exception e) {
            // The fallback system has a fixed id, an empty CA and the label "Default System"; it
            // is rebuilt on every call.
            String fallbackSystemId = "defaultsystem00000000000000000000";
            List<ServerEntry> fallbackServers = new ArrayList<>();
            fallbackServers.add(new ServerEntry(bundledBaseUrl, "Default", /*isBuiltIn=*/true));
            // Extras added while the fallback is in use are saved under its id.
            fallbackServers.addAll(getAdditionalBuiltInServers(fallbackSystemId));
            return new SystemEntry(
                    fallbackSystemId,
                    "Default System",
                    "",
                    true,
                    fallbackServers);
        }
    }

    /** Returns the currently active system+server pair. */
    public synchronized ActiveSelection getActiveSelection() {
        // Both keys must be present for a lookup; they may name a system or server that has since
        // been removed.
        String savedSystemId = prefs.getString(PREF_ACTIVE_SYSTEM_ID, null);
        String savedServerUrl = prefs.getString(PREF_ACTIVE_SERVER_URL, null);

        List<SystemEntry> all = getSystemList();

        // A saved pair matches only when the system id and the exact URL string are both found in
        // that system.
        if (savedSystemId != null && savedServerUrl != null) {
            for (SystemEntry sys : all) {
                if (sys.getSystemId().equals(savedSystemId)) {
                    for (ServerEntry srv : sys.getServers()) {
                        if (srv.getBaseUrl().equals(savedServerUrl)) {
                            return new ActiveSelection(sys, srv);
                        }
                    }
                }
            }
        }

        // Fallback: built-in first system, first server
        SystemEntry firstSys = all.get(0); // built-in is always at index 0
        // Safe to index because the built-in system always starts with the Default server, whether
        // it was parsed or is the fallback.
        return new ActiveSelection(firstSys, firstSys.getServers().get(0));
    }

    /** Persist the user's current server selection. */
    public synchronized void setActiveSelection(String systemId, String serverUrl) {
        // Nothing is validated here; a stale or unknown pair is handled later by the fallback in
        // getActiveSelection.
        prefs.edit()
                .putString(PREF_ACTIVE_SYSTEM_ID, systemId)
                .putString(PREF_ACTIVE_SERVER_URL, serverUrl)
                .apply();
    }

    /** Directly append a system entry to the list of imported systems. */
    public synchronized void addSystem(SystemEntry system) throws Exception {
        // With 15 imported systems already stored, this throws and nothing is saved; the built-in
        // system is not counted.
        List<SystemEntry> imported = getImportedSystems();
        if (imported.size() >= MAX_IMPORTED_SYSTEMS) {
            throw new IllegalStateException("System limit reached");
        }
        imported.add(system);
        saveImportedSystems(imported);
    }

    /**
     * Appends a server to an existing system. Returns false if that server URL already exists.
     */
    public synchronized boolean addServerToSystem(String systemId, ServerEntry newServer) throws Exception {
        // The built-in id may be the fallback id, in which case the extras are read and saved
        // under that id.
        if (getBuiltInSystem().getSystemId().equals(systemId)) {
            List<ServerEntry> extras = getAdditionalBuiltInServers(systemId);
            // The cap is one less because the Default server counts: 9 extras plus Default makes
            // 10, so a tenth extra is refused.
            if (extras.size() >= MAX_SERVERS_PER_SYSTEM - 1) {
                throw new IllegalStateException("Server limit reached");
            }
            // The Default server is not in the extras list but is a duplicate all the same.
            if (bundledBaseUrl.equals(newServer.getBaseUrl())) {
                return false;
            }
            for (ServerEntry e : extras) {
                if (e.getBaseUrl().equals(newServer.getBaseUrl())) {
                    return false;
                }
            }
            extras.add(newServer);
            saveAdditionalBuiltInServers(systemId, extras);
            return true;
        }

        List<SystemEntry> imported = getImportedSystems();
        for (int i = 0; i < imported.size(); i++) {
            SystemEntry se = imported.get(i);
            if (!se.getSystemId().equals(systemId)) {
                continue;
            }
            // The system entry is rebuilt with a new server list rather than changed in place,
            // then written back at the same index.
            List<ServerEntry> servers = new ArrayList<>(se.getServers());
            // Imported systems have no Default server, so all 10 slots are available for their own
            // servers.
            if (servers.size() >= MAX_SERVERS_PER_SYSTEM) {
                throw new IllegalStateException("Server limit reached");
            }
            for (ServerEntry s : servers) {
                if (s.getBaseUrl().equals(newServer.getBaseUrl())) {
                    return false;
                }
            }
            servers.add(newServer);
            imported.set(i, new SystemEntry(
                    se.getSystemId(),
                    se.getLabel(),
                    se.getCaCertPem(),
                    se.isBuiltIn(),
                    servers));
            saveImportedSystems(imported);
            return true;
        }
        // Reached when no imported system has this id, so nothing is written.
        return false;
    }

    /** Remove one server row from an imported system; the system goes when its last server is removed. */
    public synchronized boolean removeServerFromSystem(String systemId, String serverUrl) throws Exception {
        // Only imported systems are searched, so for a built-in id this returns false and the
        // extras stay unchanged.
        List<SystemEntry> systems = getImportedSystems();
        for (int i = 0; i < systems.size(); i++) {
            SystemEntry entry = systems.get(i);
            if (!entry.getSystemId().equals(systemId)) {
                continue;
            }
            List<ServerEntry> servers = new ArrayList<>();
            for (ServerEntry s : entry.getServers()) {
                if (!s.getBaseUrl().equals(serverUrl)) {
                    servers.add(s);
                }
            }
            // An unchanged size means the URL was not found, and the method returns false without
            // writing. Every server with that URL is dropped, not only the first.
            if (servers.size() == entry.getServers().size()) {
                return false;
            }
            // Removing the only server of a system, for example one that has a single URL, removes
            // the whole system.
            if (servers.isEmpty()) {
                systems.remove(i);
            } else {
                systems.set(i, new SystemEntry(
                        entry.getSystemId(),
                        entry.getLabel(),
                        entry.getCaCertPem(),
                        entry.isBuiltIn(),
                        servers));
            }
            saveImportedSystems(systems);
            return true;
        }
        return false;
    }

    /** Remove an imported system by its systemId. */
    public synchronized boolean removeSystem(String systemId) throws Exception {
        List<SystemEntry> systems = getImportedSystems();
        int before = systems.size();
        // Walking backwards keeps the indices of entries not yet visited stable while removing, so
        // every entry with this id is removed.
        for (int i = systems.size() - 1; i >= 0; i--) {
            if (systems.get(i).getSystemId().equals(systemId)) {
                systems.remove(i);
            }
        }
        if (before == systems.size()) return false;
        saveImportedSystems(systems);
        return true;
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private List<SystemEntry> getImportedSystems() {
        List<SystemEntry> list = new ArrayList<>();
        // An absent key reads as "[]", giving an empty list.
        String json = prefs.getString(PREF_SYSTEM_LIST_V2, "[]");
        try {
            // If one element fails to parse, the loop stops there and the entries before it are
            // kept; the next save rewrites storage with that shorter list.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                list.add(SystemEntry.fromJson(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            // corrupt storage — return what was parsed so far
        }
        return list;
    }

    /**
     * If any toJson call throws, the exception reaches the caller before anything is written.
     */
    private void saveImportedSystems(List<SystemEntry> systems) throws Exception {
        JSONArray arr = new JSONArray();
        for (SystemEntry s : systems) {
            arr.put(s.toJson());
        }
        prefs.edit().putString(PREF_SYSTEM_LIST_V2, arr.toString()).apply();
    }

    /**
     * Because the key depends on the system id, extras saved under the fallback id and extras
     * saved under a parsed id are kept apart.
     */
    private String builtInExtraServersKey(String systemId) {
        return "ptt_server_list_builtin_" + systemId;
    }

    private List<ServerEntry> getAdditionalBuiltInServers(String builtInSystemId) {
        List<ServerEntry> list = new ArrayList<>();
        String json = prefs.getString(builtInExtraServersKey(builtInSystemId), "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                list.add(ServerEntry.fromJson(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Errors are swallowed here, so addServerToSystem returns true even when nothing was stored.
     */
    private void saveAdditionalBuiltInServers(String builtInSystemId, List<ServerEntry> servers) {
        try {
            JSONArray arr = new JSONArray();
            for (ServerEntry e : servers) {
                arr.put(e.toJson());
            }
            prefs.edit().putString(builtInExtraServersKey(builtInSystemId), arr.toString()).apply();
        } catch (Exception e) {
        }
    }

    /** Display label for a new server row when user provides optional label text. */
    public static String deriveServerLabel(String baseUrl, String customLabel) {
        // A label that is only whitespace is ignored; any other label is returned trimmed.
        if (customLabel != null && !customLabel.trim().isEmpty()) {
            return customLabel.trim();
        }
        // A URL with a host gives just the host, without scheme, port or path. Text that does not
        // parse, or parses with no host, is returned unchanged.
        try {
            URI uri = URI.create(baseUrl);
            if (uri.getHost() != null) {
                return uri.getHost();
            }
        } catch (Exception e) {
        }
        return baseUrl;
    }

    // ─── Value types ──────────────────────────────────────────────────────────

    /** A (system, server) pair representing the user's persisted connection choice. */
    public static final class ActiveSelection {
        /**
         * Holds the pair as found in the system list when getActiveSelection ran; later edits to
         * the list do not change it.
         */
        public final SystemEntry system;
        public final ServerEntry server;

        public ActiveSelection(SystemEntry system, ServerEntry server) {
            this.system = system;
            this.server = server;
        }
    }
}
