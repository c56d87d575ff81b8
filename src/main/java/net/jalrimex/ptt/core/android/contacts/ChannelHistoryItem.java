/*
 * Builds and describes the rows of the contact screen's channel history, taken from both the
 * talkgroup table and the call log. mergeHistory collects entries in a map keyed "g:<id>" for
 * groups or "d:<16 digits>" for private peers, keeping the newest epoch for each key. It then
 * turns each key into a row and sorts the rows newest first. The current group and the user's own
 * 16-digit number are left out. Rows keep a precomputed line, and ContactLabelManager labels can
 * replace that line when the row is displayed.
 */
package net.jalrimex.ptt.core.android.contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.CallLog;
import net.jalrimex.ptt.core.messaging.CallLogPeerDigits;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * One row in the Contact screen channel history (DMR group or 16-digit private).
 */
public final class ChannelHistoryItem {
    /**
     * A private row has groupId 0 and a null talkgroup; a group row has an empty dni16.
     */
    private final boolean dniTarget;
    private final String dni16;
    private final int groupId;
    private final Talkgroup talkgroup;
    private final long lastContactEpoch;
    /** List / non-group line (e.g. DNI private). Group rows may use dynamic labels via {@link #getEffectiveDisplayLine}. */
    private final String displayLine;

    private ChannelHistoryItem(boolean dniTarget, String dni16, int groupId, Talkgroup talkgroup,
            long lastContactEpoch, String displayLine) {
        this.dniTarget = dniTarget;
        // Null is stored as "" so the equals and length checks in the methods below cannot throw.
        this.dni16 = dni16 != null ? dni16 : "";
        this.groupId = groupId;
        this.talkgroup = talkgroup;
        this.lastContactEpoch = lastContactEpoch;
        this.displayLine = displayLine != null ? displayLine : "";
    }

    public boolean isDniTarget() {
        return dniTarget;
    }

    public String getDni16() {
        return dni16;
    }

    public int getGroupId() {
        return groupId;
    }

    public Talkgroup getTalkgroup() {
        return talkgroup;
    }

    public long getLastContactEpoch() {
        return lastContactEpoch;
    }

    /** Precomputed line, without any labels from the label manager. */
    public String getDisplayLine() {
        return displayLine;
    }

    /**
     * Line for lists and the active screen: DNI private rows use the manager's label when set,
     * otherwise the precomputed display line.
     */
    public String getEffectiveDisplayLine(ContactLabelManager labelManager) {
        // A manager label is used only for private rows whose number is exactly 16 characters; an
        // empty label falls back to the line.
        if (labelManager != null && dniTarget && dni16.length() == 16) {
            String label = labelManager.getLabel(dni16);
            if (label != null && label.length() > 0) {
                return label;
            }
        }
        return displayLine;
    }

    /**
     * Like {@link #getEffectiveDisplayLine(ContactLabelManager)} but group rows use the manager's
     * group label for {@code systemId} when set.
     */
    public String getEffectiveDisplayLine(ContactLabelManager labelManager, String systemId) {
        // Only group rows with a positive id are relabelled: a label "Ops" on group 7 shows as
        // "Ops (0007)". Otherwise the call drops to the one-argument version, which for a group
        // row returns displayLine.
        if (labelManager != null && !dniTarget && groupId > 0) {
            String lbl = labelManager.getGroupLabel(systemId, String.valueOf(groupId));
            if (lbl != null && lbl.length() > 0) {
                return lbl + " (" + String.format("%04d", groupId) + ")";
            }
        }
        return getEffectiveDisplayLine(labelManager);
    }

    public boolean canToggleScan() {
        return !dniTarget;
    }

    public boolean isScan() {
        return talkgroup != null && talkgroup.isScan();
    }

    public boolean matchesCurrentTarget(PttTargetState t) {
        if (t == null) {
            return false;
        }
        // A target with a 16-character peer number is treated as a private call, and only a
        // private row with the same digits matches it. Any other target is compared by group id,
        // and only group rows can match.
        String tdni = t.getTargetPeerDni();
        if (tdni != null && tdni.length() == 16) {
            return dniTarget && dni16.equals(tdni);
        }
        return !dniTarget && t.getTargetTGID() == groupId;
    }

    /**
     * Peer digits for call-log history; delegates to {@link CallLogPeerDigits}.
     */
    public static String effectivePeerDigitsForHistory(CallLog log, String selfTgidFallback) {
        return CallLogPeerDigits.effectivePeerDigitsForHistory(log, selfTgidFallback);
    }

    /**
     * Collects one history key: the newest epoch seen, and the talkgroup object only when the key
     * came from the talkgroup table.
     */
    private static final class Agg {
        long lastEpoch;
        Talkgroup tg;
    }

    /**
     * A new entry starts at epoch 0, so entries whose epochs are all 0 or negative keep 0.
     */
    private static void bumpEpoch(Map<String, Agg> map, String key, long epoch) {
        Agg a = map.get(key);
        if (a == null) {
            a = new Agg();
            map.put(key, a);
        }
        if (epoch > a.lastEpoch) {
            a.lastEpoch = epoch;
        }
    }

    private static Agg getAgg(Map<String, Agg> map, String key) {
        Agg a = map.get(key);
        if (a == null) {
            a = new Agg();
            map.put(key, a);
        }
        return a;
    }

    /**
     * Merged history: talkgroup rows (excluding currentGroupId) plus call-log peers.
     * Keys: {@code g:<tgid>} or {@code d:<dni16>}.
     */
    public static ArrayList<ChannelHistoryItem> mergeHistory(TalkgroupHandler talkgroupHandler,
            CallLogHandler callLogHandler, int currentGroupId, String selfTgidString) {
        // The current group id, as a string, is the fallback given to the call-log peer lookup.
        String currentTgidStr = String.valueOf(currentGroupId);
        // Own-number exclusion takes effect only when these digits come to exactly 16.
        String selfDniDigits = selfTgidString != null
                ? DialerAddressFormat.digitsOnly(selfTgidString)
                : "";
        Map<String, Agg> map = new HashMap<>();

        List<Talkgroup> tgs = talkgroupHandler.getAllTalkgroups();
        if (tgs != null) {
            for (Talkgroup tg : tgs) {
                if (tg == null) {
                    continue;
                }
                int id = tg.getID();
                // Negative ids and the current group are skipped, so the current channel never
                // appears in its own history.
                if (id < 0 || id == currentGroupId) {
                    continue;
                }
                long ts = tg.getTimestamp();
                String labelDigits = DialerAddressFormat.digitsOnly(
                        tg.getLabel() != null ? tg.getLabel() : "");
                // A talkgroup whose label, reduced to digits, is a valid 16-digit number is merged
                // into the same private "d:" key as call-log entries for that number.
                if (labelDigits.length() == 16
                        && DniCalculator.isValid(labelDigits)) {
                    if (selfDniDigits.length() == 16
                            && labelDigits.equals(selfDniDigits)) {
                        continue;
                    }
                    bumpEpoch(map, "d:" + labelDigits, ts);
                } else {
                    // If several talkgroups share an id, the last one seen is kept as the row's
                    // talkgroup, while the epoch is the newest of them all.
                    Agg g = getAgg(map, "g:" + id);
                    g.tg = tg;
                    if (ts > g.lastEpoch) {
                        g.lastEpoch = ts;
                    }
                }
            }
        }

        List<CallLog> logs = callLogHandler.getAllCallLogs();
        if (logs != null) {
            for (CallLog log : logs) {
                if (log == null) {
                    continue;
                }
                String peer = effectivePeerDigitsForHistory(log, currentTgidStr);
                if (peer == null || peer.length() == 0) {
                    continue;
                }
                // Any 16-digit peer becomes a private key, and its epoch is merged with any
                // talkgroup-label entry for the same number.
                if (peer.length() == 16) {
                    if (selfDniDigits.length() == 16
                            && peer.equals(selfDniDigits)) {
                        continue;
                    }
                    bumpEpoch(map, "d:" + peer, log.getEpochTime());
                    continue;
                }
                // Other peers are read as group ids; non-numeric or overflowing digits, negative
                // ids and the current group are skipped. Group keys that come only from the log
                // carry no talkgroup until the lookup below.
                try {
                    int peerTgId = Integer.parseInt(peer);
                    if (peerTgId == currentGroupId) {
                        continue;
                    }
                    if (peerTgId < 0) {
                        continue;
                    }
                    bumpEpoch(map, "g:" + peerTgId, log.getEpochTime());
                } catch (NumberFormatException ignored) {
                    // skip
                }
            }
        }

        ArrayList<ChannelHistoryItem> items = new ArrayList<>();
        for (Map.Entry<String, Agg> e : map.entrySet()) {
            String key = e.getKey();
            Agg a = e.getValue();
            if (a == null) {
                continue;
            }
            if (key.startsWith("d:")) {
                String dni = key.substring(2);
                if (dni.length() != 16) {
                    continue;
                }
                // A private row's line is the formatted number followed by " - Private".
                String line = DialerAddressFormat.formatDialDisplay(dni) + " - Private";
                items.add(new ChannelHistoryItem(true, dni, 0, null, a.lastEpoch, line));
            } else if (key.startsWith("g:")) {
                int id;
                try {
                    id = Integer.parseInt(key.substring(2));
                } catch (NumberFormatException ex) {
                    continue;
                }
                Talkgroup tgRow = a.tg;
                // When both are present, the local row is kept but takes its scan flag from the
                // cross-system lookup; setScan changes that talkgroup object itself. When only one
                // exists, that one is used.
                Talkgroup merged = talkgroupHandler.getTalkgroupAnySystem(id);
                if (merged != null) {
                    // prefer the local row, taking the scan flag from the cross-system lookup
                    if (tgRow != null) {
                        tgRow.setScan(merged.isScan());
                        merged = tgRow;
                    }
                } else {
                    merged = tgRow;
                }
                String label = merged != null && merged.getLabel() != null ? merged.getLabel() : "";
                // Ids are zero-padded to four digits and an empty label becomes "Group", so id 42
                // with no label reads "0042 - Group".
                String line = String.format("%04d", id) + " - " + (label.length() > 0 ? label : "Group");
                items.add(new ChannelHistoryItem(false, "", id, merged, a.lastEpoch, line));
            }
        }

        // HashMap iteration order is arbitrary, so this sort fixes the order: newest contact
        // first, and equal epochs ordered by line, ignoring case.
        Collections.sort(items, new Comparator<ChannelHistoryItem>() {
            @Override
            public int compare(ChannelHistoryItem x, ChannelHistoryItem y) {
                // Comparing the values rather than subtracting them keeps the sign correct for any
                // pair of long epochs.
                if (y.lastContactEpoch != x.lastContactEpoch) {
                    return y.lastContactEpoch > x.lastContactEpoch ? 1 : -1;
                }
                return x.displayLine.compareToIgnoreCase(y.displayLine);
            }
        });

        return items;
    }
}
