/*
 * Holds one log event as final fields: its Type, time in milliseconds, peer label and tgId.
 */
package net.jalrimex.android.ptttouch;

public class ActivityLogEntry {
    public enum Type {
        CALL_RX,
        CALL_TX,
        JOIN,
        LEAVE
    }

    public final Type type;
    public final long timestampMs;
    public final String peerLabel;
    public final int tgId;

    public ActivityLogEntry(Type type, long timestampMs, String peerLabel, int tgId) {
        this.type = type;
        this.timestampMs = timestampMs;
        // A null label becomes an empty string, so readers need no null check.
        this.peerLabel = peerLabel != null ? peerLabel : "";
        this.tgId = tgId;
    }
}
