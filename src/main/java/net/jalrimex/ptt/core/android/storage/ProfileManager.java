package net.jalrimex.ptt.core.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.List;
import java.util.Map;

/**
 * Facade over {@link ProfileDatabaseHandler} that holds the in-memory cache of
 * the active profile's settings.
 *
 * {@link #getActiveVolume(String)} and {@link #getActiveVibrate(String)} read
 * from the in-memory cache; {@link #saveToneSetting(long, String, int, int)}
 * writes through to the database.
 */
public class ProfileManager {

    private static final String TAG = "ProfileManager";
    private static final String PREFS_NAME = "ptt_profiles";
    private static final String PREF_ACTIVE_PROFILE_ID = "active_profile_id";
    private static final long SENTINEL = -1L;

    /** Follow the device-wide day/night global. */
    public static final String THEME_FOLLOW_SYSTEM = "follow_system";
    /** Always light. */
    public static final String THEME_LIGHT = "light";
    /** Always dark. */
    public static final String THEME_DARK = "dark";

    private final SharedPreferences prefs;
    private final ProfileDatabaseHandler db;
    private final Context appContext;

    /** profileId whose settings are in {@link #activeSettingsCache}, or -1. */
    private volatile long cachedProfileId = SENTINEL;
    /** toneId → [volume, vibrate] for the active profile. null until first load. */
    private volatile Map<String, int[]> activeSettingsCache = null;

    public ProfileManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.db = new ProfileDatabaseHandler(appContext);
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ── Active profile ────────────────────────────────────────────────────────

    /**
     * Returns the active profile id, or the Default profile id if no preference
     * has been saved yet.
     */
    public long getActiveProfileId() {
        long stored = prefs.getLong(PREF_ACTIVE_PROFILE_ID, SENTINEL);
        if (stored != SENTINEL) return stored;
        return db.getDefaultProfileId();
    }

    /**
     * Sets the active profile and invalidates the settings cache so the next
     * read loads fresh values.
     */
    public void setActiveProfileId(long id) {
        // apply() writes to disk in the background, but the in-memory preferences change at once.
        // The next getActiveProfileId already returns the new id.
        prefs.edit().putLong(PREF_ACTIVE_PROFILE_ID, id).apply();
        invalidateCache();
    }

    public ProfileDatabaseHandler.Profile getActiveProfile() {
        return db.getProfileById(getActiveProfileId());
    }

    // ── Hot-path playback reads (cache-backed) ────────────────────────────────

    /**
     * Returns the volume for {@code toneId} from the active-profile cache.
     * Falls back to 5 if the cache has no row.
     */
    public int getActiveVolume(String toneId) {
        Map<String, int[]> cache = ensureCache();
        int[] row = cache.get(toneId);
        if (row != null) return row[0];
        return ProfileToneIds.DEFAULT_VOLUME;
    }

    /**
     * Returns the vibrate flag for {@code toneId} from the active-profile cache.
     * Falls back to 0 if the cache has no row.
     */
    public int getActiveVibrate(String toneId) {
        Map<String, int[]> cache = ensureCache();
        int[] row = cache.get(toneId);
        if (row != null) return row[1];
        return ProfileToneIds.DEFAULT_VIBRATE;
    }

    /**
     * Lazily loads the active-profile settings into the cache if it is stale or
     * has never been populated. Returns the current cache.
     */
    private Map<String, int[]> ensureCache() {
        // With no stored preference, this goes to the database on every call. If there is no
        // Default profile, -1 is used and an empty map is cached, so every tone reads as 5 and 0.
        long activeId = getActiveProfileId();
        Map<String, int[]> cache = activeId == cachedProfileId ? activeSettingsCache : null;
        if (cache != null) {
            return cache;
        }
        return loadAndCacheActiveSettings(activeId);
    }

    private synchronized Map<String, int[]> loadAndCacheActiveSettings(long activeId) {
        // Re-check under lock to handle concurrent loads gracefully.
        if (activeId == cachedProfileId && activeSettingsCache != null) {
            return activeSettingsCache;
        }
        // The map is published before the id. A reader on the unsynchronized path that sees the
        // new id therefore also sees this map, because both fields are volatile.
        Map<String, int[]> loaded = db.getAllSettingsForProfile(activeId);
        activeSettingsCache = loaded;
        cachedProfileId = activeId;
        return activeSettingsCache;
    }

    /**
     * Clears the cached snapshot of the active profile's settings. The next
     * hot-path read will reload from the database.
     */
    private synchronized void invalidateCache() {
        cachedProfileId = SENTINEL;
        activeSettingsCache = null;
    }

    // ── CRUD pass-through ─────────────────────────────────────────────────────

    public List<ProfileDatabaseHandler.Profile> getAllProfiles() {
        return db.getAllProfiles();
    }

    public ProfileDatabaseHandler.Profile getProfile(long id) {
        return db.getProfileById(id);
    }

    // ── Per-profile theme ─────────────────────────────────────────────────────

    /** Returns the stored theme for a profile, defaulting to dark when the
     *  profile is missing. */
    public String getTheme(long profileId) {
        ProfileDatabaseHandler.Profile p = db.getProfileById(profileId);
        if (p == null) return THEME_DARK;
        return normalizeTheme(p.theme);
    }

    /** The active profile's theme. */
    public String getActiveTheme() {
        return getTheme(getActiveProfileId());
    }

    /**
     * Applies a theme choice to a profile. If it is the active profile, the
     * app-wide night mode is updated to match immediately.
     */
    public void setTheme(long profileId, String theme) {
        String t = normalizeTheme(theme);
        // The value is normalized before storing, so an unrecognized name is saved as "dark".
        db.setProfileTheme(profileId, t);
        if (profileId == getActiveProfileId()) {
            applyStoredThemeToApp(t);
        }
    }

    /**
     * Applies a stored theme to the whole app. {@code follow_system} maps to
     * {@code MODE_NIGHT_FOLLOW_SYSTEM}; {@code light} and {@code dark} force a
     * fixed night mode.
     */
    public static void applyStoredThemeToApp(String theme) {
        String t = normalizeTheme(theme);
        int mode;
        if (THEME_LIGHT.equals(t)) {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (THEME_FOLLOW_SYSTEM.equals(t)) {
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        } else {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        }
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /** Night-mode constant for a stored theme. */
    public static int nightModeForStoredTheme(String theme) {
        // This must stay in step with the mapping in applyStoredThemeToApp.
        String t = normalizeTheme(theme);
        if (THEME_LIGHT.equals(t)) return AppCompatDelegate.MODE_NIGHT_NO;
        if (THEME_FOLLOW_SYSTEM.equals(t)) return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        return AppCompatDelegate.MODE_NIGHT_YES;
    }

    public static String normalizeTheme(String theme) {
        // Anything other than "light" or "follow_system", including null and unknown strings,
        // becomes "dark".
        if (theme == null) return THEME_DARK;
        if (THEME_LIGHT.equals(theme) || THEME_FOLLOW_SYSTEM.equals(theme)) return theme;
        return THEME_DARK;
    }

    /** Creates a new profile with volume 5 and vibrate off for every tone. Returns the new id, or -1. */
    public long createProfile(String name) {
        long id = db.insertProfile(name, false);
        if (id < 0) {
            Log.e(TAG, "createProfile: DB insert failed for name=" + name);
            return -1L;
        }
        // New profiles get a flat 5 and 0 for every tone. Per-tone defaults from ProfileToneIds
        // are used only when seeding Default.
        for (String toneId : ProfileToneIds.ALL) {
            db.setToneSetting(id, toneId, ProfileToneIds.DEFAULT_VOLUME, ProfileToneIds.DEFAULT_VIBRATE);
        }
        return id;
    }

    public void renameProfile(long id, String name) {
        db.renameProfile(id, name);
    }

    /**
     * Deletes a profile. Silently does nothing if the profile is the Default
     * profile (guarded by the {@code AND is_default = 0} WHERE clause in
     * {@link ProfileDatabaseHandler#deleteProfile}). Does not reassign the
     * active profile -- the caller must do that before invoking delete.
     * Invalidates the cache if the deleted profile was the cached one.
     */
    public void deleteProfile(long id) {
        db.deleteProfile(id);
        // Only the cached profile needs invalidating. The Default profile cannot be deleted here,
        // so its id is never cleared.
        if (id == cachedProfileId) {
            invalidateCache();
        }
    }

    /**
     * Creates a new profile that copies the tone settings of {@code sourceId}.
     * Returns the new id, or -1.
     */
    public long duplicateProfile(long sourceId, String newName) {
        long newId = db.insertProfile(newName, false);
        if (newId < 0) {
            Log.e(TAG, "duplicateProfile: DB insert failed");
            return -1;
        }
        db.copySettingsFromProfile(sourceId, newId);
        // The duplicate inherits the source profile's theme choice.
        db.copyThemeFromProfile(sourceId, newId);
        return newId;
    }

    /**
     * Saves a tone setting. If {@code profileId} is the currently active profile,
     * the cache is invalidated so the next read sees the new value.
     */
    public void saveToneSetting(long profileId, String toneId, int volume, int vibrate) {
        db.setToneSetting(profileId, toneId, volume, vibrate);
        // Writes to an inactive profile leave the cache alone, because it only holds the active
        // profile's settings.
        if (profileId == getActiveProfileId()) {
            invalidateCache();
        }
    }

    // ── First-run seeding ─────────────────────────────────────────────────────

    /**
     * Seeds the "Default" profile on first run (safe to call every startup).
     * Returns the Default profile id (pre-existing if already seeded).
     */
    public synchronized long seedDefaultProfile() {
        List<ProfileDatabaseHandler.Profile> existing = db.getAllProfiles();
        // Any existing profile stops the seeding. If profiles exist but none is flagged default,
        // the result is -1.
        if (!existing.isEmpty()) return db.getDefaultProfileId();

        long id = db.insertProfile("Default", true);
        if (id < 0) {
            Log.e(TAG, "seedDefaultProfile: failed to insert Default profile");
            return -1;
        }
        for (String toneId : ProfileToneIds.ALL) {
            db.setToneSetting(id, toneId,
                    ProfileToneIds.defaultVolumeFor(toneId),
                    ProfileToneIds.defaultVibrateFor(toneId));
        }
        // Commit synchronously so the caller reads the correct active id immediately.
        prefs.edit().putLong(PREF_ACTIVE_PROFILE_ID, id).commit();
        // Invalidate the cache so the next read loads the seeded settings.
        cachedProfileId = SENTINEL;
        activeSettingsCache = null;
        Log.d(TAG, "seedDefaultProfile: seeded Default profile id=" + id);
        return id;
    }

    // ── Volume scale helper ───────────────────────────────────────────────────

    /**
     * Converts a profile volume to the ToneGenerator range by multiplying by 10.
     */
    public static int profileVolumeToToneGenerator(int v) {
        // A profile volume of 5 becomes 50. ToneGenerator takes 0–100, so only profile volumes
        // 0–10 stay in that range.
        return v * 10;
    }
}
