/*
 * Holds one parsed voice frame: the fixed header values plus the optional TLV extension strings
 * that UdpVoiceFrameParser extracts. Byte arrays are stored and returned as given, so the parser,
 * the frame and callers share the same iv and payload arrays. isPrivateRoute compares the
 * talkgroup id against the sentinel that UdpVoiceFrameBuilder defines.
 */
package net.jalrimex.ptt.core.udp;

/**
 * Parsed voice frame header and TLV fields.
 * A private route uses the tgid sentinel 0xFFFFFFFF.
 */
public final class UdpVoiceFrame {
    private final int version;
    private final int type;
    private final int flags;
    private final String senderDniString;
    /**
     * Unsigned 32-bit talkgroup id held in a signed int; the private sentinel 0xFFFFFFFF reads as
     * -1 here.
     */
    private final int talkgroupIdU32;
    private final long talkspurtId64;
    private final int seq;
    private final long timestampMs;
    /**
     * Encoding byte from the header; fromV2Envelope always writes 0x01.
     */
    private final int encoding;
    private final byte[] iv;
    private final byte[] payload;

    private final String talkspurtUuid;
    private final String talkspurtSig;
    private final String srcPubKeyB64;
    private final String keyField;
    private final String tgType;

    public UdpVoiceFrame(
        int version,
        int type,
        int flags,
        String senderDniString,
        int talkgroupIdU32,
        long talkspurtId64,
        int seq,
        long timestampMs,
        int encoding,
        byte[] iv,
        byte[] payload,
        String talkspurtUuid,
        String talkspurtSig,
        String srcPubKeyB64,
        String keyField,
        String tgType
    ) {
        this.version = version;
        this.type = type;
        this.flags = flags;
        this.senderDniString = senderDniString;
        this.talkgroupIdU32 = talkgroupIdU32;
        this.talkspurtId64 = talkspurtId64;
        this.seq = seq;
        this.timestampMs = timestampMs;
        this.encoding = encoding;
        this.iv = iv;
        this.payload = payload;
        this.talkspurtUuid = talkspurtUuid;
        this.talkspurtSig = talkspurtSig;
        this.srcPubKeyB64 = srcPubKeyB64;
        this.keyField = keyField;
        // A missing talkgroup type falls back to "G", the same default the parser's extension
        // holder starts with.
        this.tgType = tgType != null ? tgType : "G";
    }

    public int getVersion() {
        return version;
    }

    public int getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public String getSenderDniString() {
        return senderDniString;
    }

    public int getTalkgroupIdU32() {
        return talkgroupIdU32;
    }

    public long getTalkspurtId64() {
        return talkspurtId64;
    }

    public int getSeq() {
        return seq;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public int getEncoding() {
        return encoding;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getTalkspurtUuid() {
        return talkspurtUuid;
    }

    public String getTalkspurtSig() {
        return talkspurtSig;
    }

    public String getSrcPubKeyB64() {
        return srcPubKeyB64;
    }

    public String getKeyField() {
        return keyField;
    }

    public String getTgType() {
        return tgType;
    }

    /**
     * Both sides are widened to unsigned long before comparing, so the result is true only when
     * every tgid bit is set. The builder writes that value when a v2 envelope tgid is not a
     * Number.
     */
    public boolean isPrivateRoute() {
        return (talkgroupIdU32 & 0xFFFFFFFFL) == (UdpVoiceFrameBuilder.TGID_PRIVATE_U32 & 0xFFFFFFFFL);
    }
}
