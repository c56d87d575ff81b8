/*
 * Serializes voice frames into the byte layout UdpVoiceFrameParser reads. That layout is a 42-byte
 * big-endian header, zero-length padding, the IV and the payload, then a two-byte length and a TLV
 * extension block. Helpers turn a DNI string and a talkspurt UUID into numeric header fields, and
 * appendTlv assembles extension blocks. fromV2Envelope ties these together: it derives the
 * numbers, chooses flags, builds the floor extension and calls build.
 */
package net.jalrimex.ptt.core.udp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Builds voice frames (version=1, type=1).
 * Layout matches {@link UdpVoiceFrameParser}.
 */
public final class UdpVoiceFrameBuilder {
    public static final int VERSION = 1;
    public static final int TYPE_VOICE = 1;
    /** Talkgroup id marking a private route. */
    public static final int TGID_PRIVATE_U32 = 0xFFFFFFFF;

    private static final int TAG_TALKSPURT_UUID = 1;
    private static final int TAG_TALKSPURT_SIG = 2;
    private static final int TAG_SRC_PUBKEY = 3;
    private static final int TAG_TG_TYPE = 4;
    private static final int TAG_KEY = 5;

    private UdpVoiceFrameBuilder() {
    }

    /**
     * Derives stable 64-bit talkspurt id from utterance UUID (prefix bytes, big-endian).
     */
    public static long talkspurtIdFromUuidString(String uuid) {
        // A null UUID gives id 0.
        if (uuid == null) {
            return 0L;
        }
        byte[] utf8 = uuid.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(8, utf8.length);
        long id = 0L;
        // Packs up to the first eight UTF-8 bytes big-endian; for example, "550e8400-..." gives
        // 0x3535306538343030. Two UUIDs sharing an eight-character prefix get the same id, and
        // shorter strings yield smaller values.
        for (int i = 0; i < n; i++) {
            id = (id << 8) | (utf8[i] & 0xffL);
        }
        return id;
    }

    /** Parses the decimal digits of a DNI string, skipping any other characters. */
    public static long dniDecimalStringToLong(String dni) {
        if (dni == null || dni.length() == 0) {
            return 0L;
        }
        long value = 0L;
        for (int i = 0; i < dni.length(); i++) {
            char ch = dni.charAt(i);
            // Example: "12-34" yields 1234, and a string with no digits yields 0. Digit strings
            // whose value exceeds Long.MAX_VALUE wrap around without error.
            if (ch < '0' || ch > '9') {
                continue;
            }
            value = value * 10L + (ch - '0');
        }
        return value;
    }

    public static byte[] buildExtensionBlock(
        String talkspurtUuid,
        String talkspurtSig,
        String srcPubKeyB64,
        String tgType,
        String keyField
    ) {
        // Fields go in tag order 1 to 5; null or empty values produce no TLV, so the parser sees
        // them as absent.
        byte[] block = new byte[0];
        block = appendTlv(
            block,
            TAG_TALKSPURT_UUID,
            talkspurtUuid != null ? talkspurtUuid.getBytes(StandardCharsets.UTF_8) : new byte[0]
        );
        block = appendTlv(
            block,
            TAG_TALKSPURT_SIG,
            talkspurtSig != null ? talkspurtSig.getBytes(StandardCharsets.UTF_8) : new byte[0]
        );
        block = appendTlv(
            block,
            TAG_SRC_PUBKEY,
            srcPubKeyB64 != null ? srcPubKeyB64.getBytes(StandardCharsets.UTF_8) : new byte[0]
        );
        if (tgType != null && tgType.length() > 0) {
            // Only the first character is sent, cast to one byte, so characters above 0xFF lose
            // their high bits.
            block = appendTlv(block, TAG_TG_TYPE, new byte[] { (byte) tgType.charAt(0) });
        }
        if (keyField != null && keyField.length() > 0) {
            block = appendTlv(block, TAG_KEY, keyField.getBytes(StandardCharsets.UTF_8));
        }
        return block;
    }

    /** Extension block holding only the talkgroup type and key TLVs. */
    public static byte[] buildExtensionBlockFloor(String tgType, String keyField) {
        byte[] block = new byte[0];
        if (tgType != null && tgType.length() > 0) {
            block = appendTlv(block, TAG_TG_TYPE, new byte[] { (byte) tgType.charAt(0) });
        }
        if (keyField != null && keyField.length() > 0) {
            block = appendTlv(block, TAG_KEY, keyField.getBytes(StandardCharsets.UTF_8));
        }
        return block;
    }

    private static byte[] appendTlv(byte[] block, int tag, byte[] value) {
        // Empty values and values too long for the 16-bit length field are dropped silently, and
        // the block comes back unchanged.
        if (value == null || value.length == 0 || value.length > 65535) {
            return block;
        }
        // Each append copies the whole block into a new buffer, then adds one tag byte, two
        // big-endian length bytes and the value. For example, tag 4 with value "G" appends 04 00
        // 01 47.
        ByteBuffer buf = ByteBuffer.allocate(block.length + 3 + value.length).order(ByteOrder.BIG_ENDIAN);
        buf.put(block);
        buf.put((byte) (tag & 0xff));
        buf.putShort((short) (value.length & 0xffff));
        buf.put(value);
        return buf.array();
    }

    public static byte[] build(
        long senderDniU64,
        int talkgroupIdU32,
        long talkspurtId64,
        int seq,
        String timestampUnusedForHeaderTimestamp,
        byte[] iv,
        byte[] opusPayload,
        byte encodingOpus,
        byte flags,
        byte[] extensionBlock
    ) {
        if (extensionBlock == null) {
            extensionBlock = new byte[0];
        }
        if (iv == null) {
            iv = new byte[0];
        }
        if (opusPayload == null) {
            opusPayload = new byte[0];
        }

        // Padding is always zero bytes here, so the padding length field is 0.
        int paddingLen = 0;
        // The header timestamp is the local wall clock at build time.
        long timestampMs = System.currentTimeMillis();

        // 42 fixed header bytes (4 + 8 + 4 + 8 + 4 + 8 + 2 + 1 + 1 + 2), plus IV, payload, the
        // two-byte extension length and the extension. For example, a 12-byte IV, a 60-byte
        // payload and no extension give 116 bytes.
        int totalLen = 42 + iv.length + opusPayload.length + 2 + extensionBlock.length;
        ByteBuffer buf = ByteBuffer.allocate(totalLen).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) VERSION);
        buf.put((byte) TYPE_VOICE);
        buf.put(flags);
        buf.put((byte) 0);
        buf.putLong(senderDniU64);
        buf.putInt(talkgroupIdU32);
        buf.putLong(talkspurtId64);
        buf.putInt(seq);
        buf.putLong(timestampMs);
        buf.putShort((short) (paddingLen & 0xffff));
        // IV and payload lengths are masked to one and two bytes; the parser rejects IVs over 32
        // bytes and payloads over 1200.
        buf.put((byte) (iv.length & 0xff));
        buf.put(encodingOpus);
        buf.putShort((short) (opusPayload.length & 0xffff));
        byte[] pad = new byte[paddingLen];
        buf.put(pad);
        buf.put(iv);
        buf.put(opusPayload);
        buf.putShort((short) (extensionBlock.length & 0xffff));
        if (extensionBlock.length > 0) {
            buf.put(extensionBlock);
        }
        return buf.array();
    }

    /**
     * Builds a voice datagram from v2 envelope fields.
     */
    public static byte[] fromV2Envelope(
        int seqNum,
        String senderDniString,
        Object envelopeTgid,
        String talkspurtUuid,
        byte[] ivBytes,
        byte[] payload,
        String keyField,
        String tgTypeLetter
    ) {
        long dni = dniDecimalStringToLong(senderDniString);
        // The private sentinel is kept unless the envelope tgid is a Number, which intValue then
        // truncates to int.
        int tgid = TGID_PRIVATE_U32;
        if (!(envelopeTgid instanceof String) && envelopeTgid instanceof Number) {
            tgid = ((Number) envelopeTgid).intValue();
        }
        long tsId = talkspurtIdFromUuidString(talkspurtUuid);
        int flags = 0;
        // Flag 0x01 marks a non-empty IV.
        if (ivBytes != null && ivBytes.length > 0) {
            flags |= 0x01;
        }
        // Flag 0x02 is set for any non-String envelopeTgid, including null.
        if (!(envelopeTgid instanceof String)) {
            flags |= 0x02;
        }
        // On this path the encoding byte is always 0x01, and the extension carries only the
        // talkgroup type and key TLVs.
        return build(
            dni,
            tgid,
            tsId,
            seqNum,
            null,
            ivBytes,
            payload,
            (byte) 0x01,
            (byte) flags,
            buildExtensionBlockFloor(tgTypeLetter, keyField)
        );
    }
}
