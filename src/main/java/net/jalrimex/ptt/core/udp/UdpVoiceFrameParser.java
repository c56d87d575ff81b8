/*
 * Decodes voice frames produced by UdpVoiceFrameBuilder into UdpVoiceFrame objects, returning null
 * rather than throwing for malformed input. parse reads the fixed header through a big-endian
 * ByteBuffer. It checks every variable length against fixed caps and the real array size before
 * reading. The extension bytes then go to parseExtension, which fills an ExtHolder with the TLV
 * strings. No state is kept between calls.
 */
package net.jalrimex.ptt.core.udp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Pure parser for voice frame v1.
 */
public final class UdpVoiceFrameParser {
    private static final int HEADER_FIXED = 42;

    private static final int TAG_TALKSPURT_UUID = 1;
    private static final int TAG_TALKSPURT_SIG = 2;
    private static final int TAG_SRC_PUBKEY = 3;
    private static final int TAG_TG_TYPE = 4;
    private static final int TAG_KEY = 5;

    private UdpVoiceFrameParser() {
    }

    /**
     * Collects TLV values during the scan; tgType starts at "G" so frames without tag 4 get that
     * default.
     */
    private static final class ExtHolder {
        String talkspurtUuid;
        String talkspurtSig;
        String srcPubKeyB64;
        String tgType = "G";
        String keyField;
    }

    /** Zero-pads the decimal DNI to 16 digits; null if it is longer. */
    private static String dni16FromUint64Be(long value) {
        // Example: 1234 becomes "0000000000001234"; a value with 17 or more digits returns null,
        // which makes parse reject the frame.
        String s = Long.toString(value);
        if (s.length() > 16) {
            return null;
        }
        StringBuilder b = new StringBuilder(16);
        for (int i = s.length(); i < 16; i++) {
            b.append('0');
        }
        b.append(s);
        return b.toString();
    }

    private static void parseExtension(byte[] ext, ExtHolder h) {
        int pos = 0;
        // Each pass needs a full three-byte TLV header. A TLV whose length runs past the end stops
        // the scan but keeps fields already read.
        while (pos + 3 <= ext.length) {
            int tag = ext[pos] & 0xff;
            int tlvLen = ((ext[pos + 1] & 0xff) << 8) | (ext[pos + 2] & 0xff);
            pos += 3;
            if (pos + tlvLen > ext.length) {
                break;
            }
            byte[] val = new byte[tlvLen];
            System.arraycopy(ext, pos, val, 0, tlvLen);
            pos += tlvLen;
            // Unknown tags are skipped, and a repeated tag overwrites the earlier value.
            if (tag == TAG_TALKSPURT_UUID) {
                h.talkspurtUuid = new String(val, StandardCharsets.UTF_8);
            } else if (tag == TAG_TALKSPURT_SIG) {
                h.talkspurtSig = new String(val, StandardCharsets.UTF_8);
            } else if (tag == TAG_SRC_PUBKEY) {
                h.srcPubKeyB64 = new String(val, StandardCharsets.UTF_8);
            } else if (tag == TAG_TG_TYPE && tlvLen >= 1) {
                // The byte is read as an unsigned value 0..255 and turned into a single char; for
                // example, 04 00 01 50 gives "P".
                h.tgType = String.valueOf((char) (val[0] & 0xff));
            } else if (tag == TAG_KEY) {
                h.keyField = new String(val, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * @return parsed frame, or null if header invalid / type not voice / bounds checks fail.
     */
    public static UdpVoiceFrame parse(byte[] data) {
        // 44 bytes is the smallest valid frame: the 42-byte header plus the two-byte extension
        // length.
        if (data == null || data.length < HEADER_FIXED + 2) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        int version = buf.get() & 0xff;
        int type = buf.get() & 0xff;
        int flags = buf.get() & 0xff;
        int reserved = buf.get() & 0xff;
        if (version != UdpVoiceFrameBuilder.VERSION || reserved != 0) {
            return null;
        }
        // Type 3 is accepted alongside voice type 1, though the builder only writes type 1.
        if (type != UdpVoiceFrameBuilder.TYPE_VOICE && type != 3) {
            return null;
        }

        String senderDni = dni16FromUint64Be(buf.getLong());
        if (senderDni == null) {
            return null;
        }

        int talkgroupIdU32 = buf.getInt();
        long talkspurtId64 = buf.getLong();
        int seq = buf.getInt();
        long timestampMs = buf.getLong();
        int paddingLen = buf.getShort() & 0xffff;
        int ivLen = buf.get() & 0xff;
        int encoding = buf.get() & 0xff;
        int payloadLen = buf.getShort() & 0xffff;

        // These caps bound the allocations below before the length check runs.
        if (paddingLen > 1024 || payloadLen > 1200 || ivLen > 32) {
            return null;
        }
        // Ensures padding, IV, payload and the extension length field all lie inside the array, so
        // the reads that follow cannot run past the end.
        if (data.length < HEADER_FIXED + paddingLen + ivLen + payloadLen + 2) {
            return null;
        }

        byte[] padding = new byte[paddingLen];
        // Padding is read only to advance the position; its bytes are discarded.
        buf.get(padding);

        byte[] iv = new byte[ivLen];
        buf.get(iv);

        byte[] opusPayload = new byte[payloadLen];
        buf.get(opusPayload);

        int extLen = buf.getShort() & 0xffff;
        // The extension must end exactly at the end of the datagram, so extra or missing bytes
        // reject the frame.
        if (data.length != buf.position() + extLen) {
            return null;
        }

        byte[] ext = new byte[extLen];
        if (extLen > 0) {
            buf.get(ext);
        }

        ExtHolder tlv = new ExtHolder();
        if (extLen > 0) {
            parseExtension(ext, tlv);
        }

        return new UdpVoiceFrame(
            version,
            type,
            flags,
            senderDni,
            talkgroupIdU32,
            talkspurtId64,
            seq,
            timestampMs,
            encoding,
            iv,
            opusPayload,
            tlv.talkspurtUuid,
            tlv.talkspurtSig,
            tlv.srcPubKeyB64,
            tlv.keyField,
            tlv.tgType
        );
    }
}
