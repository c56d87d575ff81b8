package net.jalrimex.ptt.core.messaging;

/**
 * A dialer contact row: either a 1:1 peer (16-digit DNI) or a numeric talkgroup.
 */
public final class PttContact {
    /**
     * The constructor stores type as given; nothing here limits it to these two values.
     */
    public static final int TYPE_DNI = 1;
    public static final int TYPE_GROUP = 2;

    private final int type;
    /** DNI digits (type 1) or tg_id as decimal string (type 2); never null. */
    private final String identifier;
    /** Display label. */
    private final String label;
    private final long lastActiveMs;
    private final String systemId;
    private final boolean hasPeerPublicKey;

    public PttContact(int type, String identifier, String label, long lastActiveMs,
                      String systemId, boolean hasPeerPublicKey) {
        this.type = type;
        // Null becomes "" so getIdentifier never returns null; label and systemId are stored as
        // given and may be null.
        this.identifier = identifier == null ? "" : identifier;
        this.label = label;
        this.lastActiveMs = lastActiveMs;
        this.systemId = systemId;
        this.hasPeerPublicKey = hasPeerPublicKey;
    }

    public int getType() { return type; }
    public String getIdentifier() { return identifier; }
    public String getLabel() { return label; }
    public long getLastActiveMs() { return lastActiveMs; }
    public String getSystemId() { return systemId; }
    public boolean hasPeerPublicKey() { return hasPeerPublicKey; }
}
