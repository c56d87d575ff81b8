/*
 * Builds the contact list by joining the stored DNI and group label rows with talkgroups, and
 * deletes contacts from both stores. Each query fills two maps: one keyed by 16-character DNI, the
 * other by system id plus group id. The label tables are read first, then private-peer and
 * group-channel talkgroups, so a contact found in both sources becomes one entry. That entry keeps
 * the first non-empty label, the later activity time and, for DNIs, the public-key flag of either
 * source. The public query methods filter and sort this merged list, and several of them reuse
 * getAllContacts. The PttContactsHandler and TalkgroupHandler instances the repository opens
 * itself are created per operation and closed once their rows are read.
 */
package net.jalrimex.ptt.core.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalrimex.ptt.core.android.PttActiveSystemProvider;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.messaging.PttContact;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Single source of truth for contact list data.
 * <p>
 * Combines rows from {@link PttContactsHandler} with talkgroups from
 * {@link TalkgroupHandler}.
 * All queries run synchronously on the calling thread — callers must use
 * an executor if needed.
 */
public class PttContactRepository {

    /**
     * Created lazily on the first getInstance call and built from that call's Context.
     */
    private static PttContactRepository sInstance;
    /**
     * The application context handed to every handler the repository opens.
     */
    private final Context mAppContext;
    /**
     * Supplies the active system id for getDniContacts and deleteDniContact. It is null when the
     * application object does not implement PttActiveSystemProvider, and those methods then use
     * "".
     */
    private final PttActiveSystemProvider systemProvider;

    private PttContactRepository(final Context appContext) {
        // Keeps only the application context, so the singleton holds no reference to the caller's
        // own Context.
        mAppContext = appContext.getApplicationContext();
        systemProvider = defaultSystemProvider(mAppContext);
    }

    private static PttActiveSystemProvider defaultSystemProvider(final Context appContext) {
        // The check runs on the application context, so only the application object itself can
        // serve as provider.
        if (appContext instanceof PttActiveSystemProvider) {
            return (PttActiveSystemProvider) appContext;
        }
        return null;
    }

    public static synchronized PttContactRepository getInstance(final Context context) {
        // Synchronized lazy creation; the contexts passed on later calls are ignored.
        if (sInstance == null) {
            sInstance = new PttContactRepository(context);
        }
        return sInstance;
    }

    // =========================================================================
    // Queries
    // =========================================================================

    /**
     * All distinct contacts from {@code dni_contacts_global} and
     * {@code group_contacts_system} (for {@code systemId}), plus merges from
     * private peer talkgroups and group-channel talkgroups for {@code systemId}.
     * Labels may be empty. {@link PttContact#getLastActiveMs()} is DB
     * write time and/or latest talkgroup timestamp (ms).
     * <p>
     * Sort: labeled first, then unlabeled DNI, then unlabeled group (see
     * {@link #sortAllContactsList(ArrayList)}).
     */
    public List<PttContact> getAllContacts(final String systemId) {
        // DNI entries are keyed by normalized DNI. Group entries are keyed by system id, a NUL
        // char and group id, so the same group id in two systems stays separate.
        final Map<String, PttContact> dnis = new HashMap<>();
        final Map<String, PttContact> groups = new HashMap<>();
        // Label-table rows go in first, so the merge helpers keep their non-empty labels over any
        // label found later for the same contact through talkgroups.
        mergeDniGlobalRows(dnis, systemId);
        mergeGroupSystemRows(groups, systemId);
        mergePrivateTalkgroups(dnis, systemId);
        mergeGroupTalkgroups(groups, systemId);
        // HashMap iteration order is unspecified; only the sort call below fixes the final order.
        final ArrayList<PttContact> out = new ArrayList<>();
        for (final Map.Entry<String, PttContact> e : dnis.entrySet()) {
            out.add(e.getValue());
        }
        for (final Map.Entry<String, PttContact> e : groups.entrySet()) {
            out.add(e.getValue());
        }
        sortAllContactsList(out);
        return out;
    }

    /**
     * All DNI (type 1) contacts from {@code dni_contacts_global}, merged with
     * private peer talkgroups for {@code PttActiveSystemProvider.getActiveSystemId()},
     * sorted labeled first (alphabetical), then unlabeled (formatted DNI).
     */
    public List<PttContact> getDniContacts() {
        final Map<String, PttContact> dnis = new HashMap<>();
        // Uses "" when there is no provider or it returns null. DNI label rows are not filtered by
        // system, but the public-key lookups and the private talkgroups are.
        final String systemId = systemProvider != null ? systemProvider.getActiveSystemId() : "";
        mergeDniGlobalRows(dnis, systemId != null ? systemId : "");
        mergePrivateTalkgroups(dnis, systemId != null ? systemId : "");
        final ArrayList<PttContact> out = new ArrayList<>();
        for (final Map.Entry<String, PttContact> e : dnis.entrySet()) {
            out.add(e.getValue());
        }
        sortDniList(out);
        return out;
    }

    /**
     * All group (type 2) contacts from {@code group_contacts_system} for {@code systemId},
     * plus group-channel talkgroups. Labeled first (labels sorted case-insensitively),
     * then unlabeled sorted by numeric group ID.
     */
    public List<PttContact> getGroupContacts(final String systemId) {
        // Reuses the full merged list and keeps only group entries whose system id equals
        // systemId. A null systemId keeps nothing, because merged group entries carry "" instead
        // of null.
        final List<PttContact> all = getAllContacts(systemId);
        final ArrayList<PttContact> result = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            final PttContact c = all.get(i);
            if (c.getType() == PttContact.TYPE_GROUP
                    && c.getSystemId() != null
                    && c.getSystemId().equals(systemId)) {
                result.add(c);
            }
        }

        // Re-sorted because getAllContacts orders unlabeled groups as text, while here their ids
        // compare as numbers.
        Collections.sort(result, new Comparator<PttContact>() {
            @Override
            public int compare(final PttContact a, final PttContact b) {
                final boolean aHasLabel = hasUserLabel(a);
                final boolean bHasLabel = hasUserLabel(b);
                if (aHasLabel && !bHasLabel) {
                    return -1;
                }
                if (!aHasLabel && bHasLabel) {
                    return 1;
                }
                if (aHasLabel) {
                    return sortKeyLabeled(a).compareTo(sortKeyLabeled(b));
                }
                // An id that does not parse as an int, including null, counts as 0. For example
                // "9" sorts before "12", and "abc" sorts ahead of both as 0.
                int aId;
                try {
                    aId = Integer.parseInt(a.getIdentifier());
                } catch (final NumberFormatException e) {
                    aId = 0;
                }
                int bId;
                try {
                    bId = Integer.parseInt(b.getIdentifier());
                } catch (final NumberFormatException e) {
                    bId = 0;
                }
                if (aId == bId) {
                    return 0;
                }
                return (aId < bId) ? -1 : 1;
            }
        });
        return result;
    }

    /**
     * Search contacts by substring (case-insensitive) across identifier,
     * label and formatted DNI. Group contacts of other systems never match.
     *
     * @param query search term
     * @return matching contacts (same ordering as getAllContacts)
     */
    public List<PttContact> search(final String query, final String systemId) {
        // A null query is treated as empty. The query is trimmed and lower-cased once here, so
        // matchesSearch only lower-cases the contact fields.
        final String q = (query == null ? "" : query).trim().toLowerCase();
        // A blank or whitespace-only query returns the whole merged list unfiltered.
        if (q.length() == 0) {
            return getAllContacts(systemId);
        }

        final List<PttContact> all = getAllContacts(systemId);
        final ArrayList<PttContact> result = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            final PttContact c = all.get(i);
            if (matchesSearch(c, q, systemId)) {
                result.add(c);
            }
        }
        return result;
    }

    private static boolean matchesSearch(final PttContact c, final String q, final String systemId) {
        // Group entries from another system are rejected before any text comparison; DNI entries
        // are not scoped to a system.
        if (c.getType() == PttContact.TYPE_GROUP) {
            if (c.getSystemId() == null || !c.getSystemId().equals(systemId)) {
                return false;
            }
        }
        final String raw = c.getIdentifier() != null
                ? c.getIdentifier().toLowerCase() : "";
        final String label = c.getLabel() != null
                ? c.getLabel().toLowerCase() : "";
        // Lets a dashed query match. For example, "5678-9012" matches identifier
        // "1234567890123456" through "1234-5678-9012-3456", which the raw digits do not contain.
        final String displayId = formatDniDigits(c.getIdentifier()).toLowerCase();
        return raw.contains(q) || label.contains(q) || displayId.contains(q);
    }

    /**
     * Returns the most recently active contacts (DNI and group) for a system.
     * <p>
     * Includes all DNI contacts and the group contacts of {@code systemId}, ordered by
     * {@link PttContact#getLastActiveMs()}.
     *
     * @param limit    maximum number of contacts to return
     * @param systemId active system identifier
     * @return contacts ordered by last activity descending
     */
    public List<PttContact> getRecent(int limit, final String systemId) {
        // Keeps every DNI entry plus the group entries of the same system.
        final List<PttContact> all = getAllContacts(systemId);
        final ArrayList<PttContact> result = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            final PttContact c = all.get(i);
            if (c.getType() == PttContact.TYPE_DNI) {
                result.add(c);
            } else if (c.getType() == PttContact.TYPE_GROUP
                    && c.getSystemId() != null
                    && c.getSystemId().equals(systemId)) {
                result.add(c);
            }
        }
        // Newest activity first. Entries with equal times keep their getAllContacts order, because
        // Collections.sort is stable.
        Collections.sort(result, new Comparator<PttContact>() {
            @Override
            public int compare(final PttContact a, final PttContact b) {
                final long diff = b.getLastActiveMs() - a.getLastActiveMs();
                if (diff < 0) {
                    return -1;
                }
                if (diff > 0) {
                    return 1;
                }
                return 0;
            }
        });
        // limit must not be negative, since subList would then throw. The copy means the caller
        // gets its own list rather than a subList view.
        if (result.size() > limit) {
            return new ArrayList<PttContact>(result.subList(0, limit));
        }
        return result;
    }

    // =========================================================================
    // Mutations
    // =========================================================================

    /**
     * Delete the DNI row from {@code dni_contacts_global} and the matching private
     * talkgroup for the active system.
     * Idempotent: deleting a non-existent row is a no-op.
     *
     * @param dni peer DNI (reduced to its digits)
     */
    public void deleteDniContact(final String dni) {
        // Null or empty input returns without opening any database.
        if (dni == null || dni.length() == 0) {
            return;
        }
        // Normalized the same way the merge helpers normalize DNIs; this one form is used for both
        // the row delete and the talkgroup lookup.
        final String normalized = normalizeDni(dni);
        final PttContactsHandler handler = new PttContactsHandler(mAppContext);
        final SQLiteDatabase db = handler.getWritableDatabase();
        db.delete(
                "dni_contacts_global",
                "dni = ?",
                new String[]{ normalized });
        // The label handler is closed before the talkgroup handler is opened.
        handler.close();
        // Only the talkgroup of the active system is removed ("" when there is no provider);
        // private talkgroups in other systems remain.
        final String systemId =
                systemProvider != null ? systemProvider.getActiveSystemId() : "";
        final String safeSystemId = systemId != null ? systemId : "";
        final TalkgroupHandler talkgroupHandler = new TalkgroupHandler(mAppContext);
        talkgroupHandler.setActiveSystemId(safeSystemId);
        final Talkgroup talkgroup = talkgroupHandler.getTalkgroupByDeviceUUID(normalized);
        if (talkgroup != null) {
            talkgroupHandler.deleteTalkgroup(talkgroup);
        }
        talkgroupHandler.close();
    }

    /**
     * Delete the group row from {@code group_contacts_system} and the matching
     * talkgroup for {@code systemId}.
     * Idempotent: deleting a non-existent row is a no-op.
     *
     * @param systemId  system identifier
     * @param groupId   target group address (digits)
     */
    public void deleteGroupContact(final String systemId, final String groupId) {
        // Unlike DNIs, groupId is used exactly as given for the row delete.
        if (groupId == null || groupId.length() == 0) {
            return;
        }
        final String safeSystemId = systemId == null ? "" : systemId;
        final PttContactsHandler handler = new PttContactsHandler(mAppContext);
        final SQLiteDatabase db = handler.getWritableDatabase();
        db.delete(
                "group_contacts_system",
                "system_id = ? AND group_id = ?",
                new String[]{ safeSystemId, groupId });
        handler.close();
        final TalkgroupHandler talkgroupHandler = new TalkgroupHandler(mAppContext);
        talkgroupHandler.setActiveSystemId(safeSystemId);
        try {
            // The talkgroup lookup needs an int address. For example, "0042" parses to 42, while
            // the row delete above matched the text "0042".
            final int groupAddress = Integer.parseInt(groupId);
            final Talkgroup talkgroup = talkgroupHandler.getTalkgroup(groupAddress);
            if (talkgroup != null) {
                talkgroupHandler.deleteTalkgroup(talkgroup);
            }
        } catch (final NumberFormatException ignored) {
            // non-numeric group id: DB row removed above only
        }
        // Reached on both the numeric and the non-numeric path.
        talkgroupHandler.close();
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private void mergeDniGlobalRows(
            final Map<String, PttContact> byDni,
            final String systemId
    ) {
        // A fresh handler is opened per call. It is closed in finally together with the cursor,
        // including on the early return below.
        final PttContactsHandler handler = new PttContactsHandler(mAppContext);
        final SQLiteDatabase db = handler.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Reads every row without a system filter; systemId only affects the public-key
            // lookup.
            cursor = db.query(
                    "dni_contacts_global",
                    new String[]{
                            "dni",
                            "label",
                            "updated_at"
                    },
                    null, null, null, null, null
            );
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                final String dni = normalizeDni(
                        cursor.getString(cursor.getColumnIndex("dni")));
                // Rows whose DNI does not reduce to exactly 16 characters are skipped, so a
                // 15-digit entry never appears.
                if (dni.length() != 16) {
                    continue;
                }
                final String label = cursor.isNull(cursor.getColumnIndex("label"))
                        ? null
                        : cursor.getString(cursor.getColumnIndex("label"));
                final int ti = cursor.getColumnIndex("updated_at");
                // A missing or null updated_at counts as 0. Seconds become milliseconds, e.g. 1500
                // s gives 1,500,000 ms.
                final long updatedSeconds =
                        (ti >= 0 && !cursor.isNull(ti)) ? cursor.getLong(ti) : 0L;
                final long lastActiveMs = updatedSeconds * 1000L;
                // hasPublicKeyForDni opens and closes one TalkgroupHandler for each row, so the
                // cost grows with the row count.
                final boolean hasPk = hasPublicKeyForDni(dni, systemId);
                final PttContact row = new PttContact(
                        PttContact.TYPE_DNI,
                        dni,
                        label,
                        lastActiveMs,
                        null,
                        hasPk);
                putDniMerge(byDni, row, systemId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            handler.close();
        }
    }

    private void mergeGroupSystemRows(
            final Map<String, PttContact> byCompositeKey,
            final String systemId
    ) {
        final String sys = systemId != null ? systemId : "";
        final PttContactsHandler handler = new PttContactsHandler(mAppContext);
        final SQLiteDatabase db = handler.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "group_contacts_system",
                    new String[]{
                            "group_id",
                            "label",
                            "updated_at"
                    },
                    "system_id = ?",
                    new String[]{ sys },
                    null, null, null
            );
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                // group_id is read as stored, not normalized. It merges with a talkgroup entry
                // only when it equals that talkgroup's decimal id text.
                final String gid = cursor.getString(cursor.getColumnIndex("group_id"));
                final String label = cursor.isNull(cursor.getColumnIndex("label"))
                        ? null
                        : cursor.getString(cursor.getColumnIndex("label"));
                final int ti = cursor.getColumnIndex("updated_at");
                final long updatedSeconds =
                        (ti >= 0 && !cursor.isNull(ti)) ? cursor.getLong(ti) : 0L;
                final long lastActiveMs = updatedSeconds * 1000L;
                // Group entries never carry a public-key flag.
                final PttContact row = new PttContact(
                        PttContact.TYPE_GROUP,
                        gid,
                        label,
                        lastActiveMs,
                        sys,
                        false);
                putGroupMerge(byCompositeKey, row);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            handler.close();
        }
    }

    private void mergePrivateTalkgroups(
            final Map<String, PttContact> byDni,
            final String systemId
    ) {
        final TalkgroupHandler talkgroupHandler = new TalkgroupHandler(mAppContext);
        talkgroupHandler.setActiveSystemId(systemId);
        // The whole list is fetched before the handler closes, so the loop below needs no open
        // handler.
        final List<Talkgroup> peers = talkgroupHandler.listPrivatePeerTalkgroupsForContacts();
        talkgroupHandler.close();
        for (int i = 0; i < peers.size(); i++) {
            final Talkgroup talkgroup = peers.get(i);
            if (talkgroup == null) {
                continue;
            }
            // The device UUID is normalized like the table DNIs so both sources share one map key.
            // Results that are not 16 characters long are skipped.
            final String dni = normalizeDni(talkgroup.getDeviceUUID());
            if (dni.length() != 16) {
                continue;
            }
            final long talkgroupLastActiveMs = talkgroup.getTimestamp() * 1000L;
            // The label and its update time are read from dni_contacts_global through the shared
            // ContactLabelManager, whose methods are synchronized.
            final ContactLabelManager labelManager = ContactLabelManager.getInstance(mAppContext);
            final String label = labelManager.getLabel(dni);
            final long labelUpdatedAtMs = labelManager.getDniLabelUpdatedAtSeconds(dni) * 1000L;
            // Takes the later of the talkgroup timestamp and the label update. For example, a
            // talkgroup at 1000 s and a label at 1200 s give 1,200,000 ms.
            final long lastActiveMs = talkgroupLastActiveMs > labelUpdatedAtMs
                    ? talkgroupLastActiveMs
                    : labelUpdatedAtMs;
            // The public-key flag comes directly from this talkgroup, with no extra lookup.
            final boolean hasPk = talkgroup.getPublicKey() != null && talkgroup.getPublicKey().length() > 0;
            final PttContact row = new PttContact(
                    PttContact.TYPE_DNI,
                    dni,
                    label,
                    lastActiveMs,
                    null,
                    hasPk);
            putDniMerge(byDni, row, systemId);
        }
    }

    private void mergeGroupTalkgroups(
            final Map<String, PttContact> byCompositeKey,
            final String systemId
    ) {
        final String safeSystemId = systemId == null ? "" : systemId;
        final TalkgroupHandler talkgroupHandler = new TalkgroupHandler(mAppContext);
        talkgroupHandler.setActiveSystemId(safeSystemId);
        final List<Talkgroup> groups = talkgroupHandler.listGroupChannelTalkgroupsForContacts();
        talkgroupHandler.close();
        for (int i = 0; i < groups.size(); i++) {
            final Talkgroup talkgroup = groups.get(i);
            if (talkgroup == null) {
                continue;
            }
            // The group key is the decimal talkgroup id. For example, id 42 gives "42", which
            // merges with a group_contacts_system row only if its group_id is exactly "42".
            final String groupId = String.valueOf(talkgroup.getID());
            final long talkgroupLastActiveMs = talkgroup.getTimestamp() * 1000L;
            final ContactLabelManager labelManager = ContactLabelManager.getInstance(mAppContext);
            final String label = labelManager.getGroupLabel(safeSystemId, groupId);
            final long labelUpdatedAtMs = labelManager
                    .getGroupLabelUpdatedAtSeconds(safeSystemId, groupId) * 1000L;
            final long lastActiveMs = talkgroupLastActiveMs > labelUpdatedAtMs
                    ? talkgroupLastActiveMs
                    : labelUpdatedAtMs;
            final PttContact row = new PttContact(
                    PttContact.TYPE_GROUP,
                    groupId,
                    label,
                    lastActiveMs,
                    safeSystemId,
                    false);
            putGroupMerge(byCompositeKey, row);
        }
    }

    private void putDniMerge(
            final Map<String, PttContact> byDni,
            final PttContact candidate,
            final String systemId
    ) {
        // Callers pass only normalized 16-character DNIs, so this is the map key.
        final String dni = candidate.getIdentifier();
        final PttContact existing = byDni.get(dni);
        if (existing == null) {
            byDni.put(dni, candidate);
            return;
        }
        // A non-empty existing label is kept. An empty existing label gives way to the
        // candidate's, which may itself be null or empty.
        final String mergedLabel = (existing.getLabel() != null && existing.getLabel().length() > 0)
                ? existing.getLabel()
                : candidate.getLabel();
        final long mergedLastActiveMs = existing.getLastActiveMs() > candidate.getLastActiveMs()
                ? existing.getLastActiveMs()
                : candidate.getLastActiveMs();
        // True if either source found a public key.
        final boolean mergedHasPk = existing.hasPeerPublicKey() || candidate.hasPeerPublicKey();
        // A new PttContact replaces the map entry; the existing object is not changed.
        byDni.put(dni, new PttContact(
                PttContact.TYPE_DNI,
                dni,
                mergedLabel,
                mergedLastActiveMs,
                null,
                mergedHasPk));
    }

    private void putGroupMerge(
            final Map<String, PttContact> byCompositeKey,
            final PttContact candidate
    ) {
        // The NUL separator keeps keys distinct. System "1" with group "23" and system "12" with
        // group "3" give different keys.
        final String key = candidate.getSystemId() + "\0" + candidate.getIdentifier();
        final PttContact existing = byCompositeKey.get(key);
        if (existing == null) {
            byCompositeKey.put(key, candidate);
            return;
        }
        final String mergedLabel = (existing.getLabel() != null && existing.getLabel().length() > 0)
                ? existing.getLabel()
                : candidate.getLabel();
        final long mergedLastActiveMs = existing.getLastActiveMs() > candidate.getLastActiveMs()
                ? existing.getLastActiveMs()
                : candidate.getLastActiveMs();
        // Rebuilt from the candidate's id and system, which share this key with the existing
        // entry.
        byCompositeKey.put(key, new PttContact(
                PttContact.TYPE_GROUP,
                candidate.getIdentifier(),
                mergedLabel,
                mergedLastActiveMs,
                candidate.getSystemId(),
                false));
    }

    /**
     * Looks up this DNI's talkgroup in systemId. A missing talkgroup, or a null or empty key,
     * yields false.
     */
    private boolean hasPublicKeyForDni(final String dni, final String systemId) {
        final TalkgroupHandler handler = new TalkgroupHandler(mAppContext);
        handler.setActiveSystemId(systemId);
        final Talkgroup talkgroup = handler.getTalkgroupByDeviceUUID(dni);
        handler.close();
        return talkgroup != null
                && talkgroup.getPublicKey() != null
                && talkgroup.getPublicKey().length() > 0;
    }

    /**
     * Null becomes "" so the callers' length checks against 16 are safe to run.
     */
    private static String normalizeDni(final String raw) {
        if (raw == null) {
            return "";
        }
        return DialerAddressFormat.digitsOnly(raw);
    }

    private static String formatDniDigits(final String dni) {
        // For example, "1234567890123456" becomes "1234-5678-9012-3456"; any other length is
        // returned unchanged.
        if (dni != null && dni.length() == 16) {
            return dni.substring(0, 4) + "-" + dni.substring(4, 8) + "-" +
                    dni.substring(8, 12) + "-" + dni.substring(12, 16);
        }
        return dni != null ? dni : "";
    }

    private static boolean hasUserLabel(final PttContact c) {
        // Trimmed, so a whitespace-only label counts as no label and falls into category 1 or 2.
        return c.getLabel() != null && c.getLabel().trim().length() > 0;
    }

    /** 0 = labeled, 1 = unlabeled DNI (type 1), 2 = other unlabeled (group type 2, etc.). */
    private static int categoryForSort(final PttContact c) {
        // Labeled DNI and group entries share category 0 and sort together by label.
        if (hasUserLabel(c)) {
            return 0;
        }
        if (c.getType() == PttContact.TYPE_DNI) {
            return 1;
        }
        return 2;
    }

    private static String sortKeyLabeled(final PttContact c) {
        // Lower-cased, then compared with plain String.compareTo, i.e. by char code.
        return c.getLabel() != null ? c.getLabel().toLowerCase() : "";
    }

    private static String sortKeyUnlabeledDni(final PttContact c) {
        // For 16-digit ids the dashes sit at the same positions, so this order equals plain digit
        // order.
        return formatDniDigits(c.getIdentifier()).toLowerCase();
    }

    private static String sortKeyGroup(final PttContact c) {
        if (c.getIdentifier() != null) {
            return c.getIdentifier().toLowerCase();
        }
        return "";
    }

    /**
     * Orders by category 0, 1, 2, then within each category by its own key.
     */
    private void sortAllContactsList(final ArrayList<PttContact> list) {
        Collections.sort(list, new Comparator<PttContact>() {
            @Override
            public int compare(final PttContact a, final PttContact b) {
                final int ca = categoryForSort(a);
                final int cb = categoryForSort(b);
                if (ca != cb) {
                    // For example, a labeled group sorts before an unlabeled DNI.
                    return (ca < cb) ? -1 : 1;
                }
                if (ca == 0) {
                    return sortKeyLabeled(a).compareTo(sortKeyLabeled(b));
                }
                if (ca == 1) {
                    return sortKeyUnlabeledDni(a).compareTo(sortKeyUnlabeledDni(b));
                }
                // Category 2 only holds entries with no trimmed label, so any label seen here is
                // whitespace. Otherwise the group id compares as text, so "12" sorts before "9".
                if (ca == 2) {
                    final String ka = (a.getLabel() != null && a.getLabel().length() > 0)
                            ? a.getLabel().toLowerCase()
                            : sortKeyGroup(a);
                    final String kb = (b.getLabel() != null && b.getLabel().length() > 0)
                            ? b.getLabel().toLowerCase()
                            : sortKeyGroup(b);
                    return ka.compareTo(kb);
                }
                return 0;
            }
        });
    }

    /**
     * Uses the same labeled-first rule as getGroupContacts, but unlabeled DNIs compare by their
     * dashed form.
     */
    private void sortDniList(final ArrayList<PttContact> list) {
        Collections.sort(list, new Comparator<PttContact>() {
            @Override
            public int compare(final PttContact a, final PttContact b) {
                final boolean aHasLabel = hasUserLabel(a);
                final boolean bHasLabel = hasUserLabel(b);
                if (aHasLabel && !bHasLabel) {
                    return -1;
                }
                if (!aHasLabel && bHasLabel) {
                    return 1;
                }
                if (aHasLabel) {
                    return sortKeyLabeled(a).compareTo(sortKeyLabeled(b));
                }
                return sortKeyUnlabeledDni(a).compareTo(sortKeyUnlabeledDni(b));
            }
        });
    }

}
