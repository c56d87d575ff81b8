/*
 * Wraps an inner voice datagram in an AES-GCM encrypted envelope and unwraps it again, leaving the
 * 16-byte route id readable in front. wrap lays out the route id, header, a fresh IV, the length
 * and the ciphertext. looksLikeSke checks only size and the fixed header bytes. tryUnwrap runs
 * that check, validates the length field against the datagram size and hands decryption to the
 * supplied SkeAesGcm256. Nothing is cached between calls.
 */
package net.jalrimex.ptt.core.udp;

import java.security.SecureRandom;

import net.jalrimex.ptt.core.crypto.SkeAesGcm256;

/**
 * UDP SKE wrapper.
 *
 * <ul>
 *   <li>16-byte route id (plaintext)</li>
 *   <li>4-byte magic {@code PTTU}, 1-byte version {@code 1}, 1-byte reserved {@code 0}</li>
 *   <li>12-byte IV</li>
 *   <li>2-byte ciphertext length (big-endian)</li>
 *   <li>ciphertext + 16-byte GCM tag</li>
 * </ul>
 *
 * AAD covers magic+version+reserved (6 bytes). The key is supplied by the caller;
 * this class is transport-only.
 */
public final class SkeOuterEnvelope {
    /** 16 raw bytes. */
    public static final int ROUTE_ID_LENGTH = 16;

    private static final byte[] MAGIC = { (byte) 'P', (byte) 'T', (byte) 'T', (byte) 'U' };
    private static final byte ENV_VERSION = 1;
    private static final byte RESERVED = 0;
    /**
     * Magic 4 + version 1 + reserved 1 + IV 12 + length 2 = 20 bytes.
     */
    private static final int HEADER_AFTER_ROUTE = 4 + 1 + 1 + 12 + 2;
    /**
     * 16 route + 20 header + 16 tag = 52 bytes, the size of an envelope around an empty inner
     * datagram.
     */
    private static final int MIN_SKE_DATAGRAM = ROUTE_ID_LENGTH + HEADER_AFTER_ROUTE + 16;

    private SkeOuterEnvelope() {
    }

    /** Cheap pre-check before handing to GCM backend. */
    public static boolean looksLikeSke(byte[] datagram) {
        if (datagram == null || datagram.length < MIN_SKE_DATAGRAM) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (datagram[ROUTE_ID_LENGTH + i] != MAGIC[i]) {
                return false;
            }
        }
        return datagram[ROUTE_ID_LENGTH + 4] == ENV_VERSION
            && datagram[ROUTE_ID_LENGTH + 5] == RESERVED;
    }

    public static byte[] wrap(byte[] innerDatagram, byte[] routeId16, byte[] skeKey32, SkeAesGcm256 gcm)
        throws Exception {
        if (innerDatagram == null || routeId16 == null || routeId16.length != ROUTE_ID_LENGTH
            || skeKey32 == null || skeKey32.length != 32 || gcm == null) {
            throw new IllegalArgumentException("ske wrap: bad args");
        }
        // A new random IV per call means wrapping the same inner datagram twice yields different
        // bytes.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);

        // Built from the same constants that looksLikeSke later demands, so the AAD the receiver
        // copies from the wire matches this one.
        byte[] aad = new byte[6];
        System.arraycopy(MAGIC, 0, aad, 0, 4);
        aad[4] = ENV_VERSION;
        aad[5] = RESERVED;

        byte[] ctPlusTag = gcm.encryptGcm256(skeKey32, iv, aad, innerDatagram);
        int len = ctPlusTag.length;

        // Example: a 116-byte inner datagram gives 132 bytes of ciphertext plus tag, so out is 16
        // + 20 + 132 = 168 bytes.
        byte[] out = new byte[ROUTE_ID_LENGTH + HEADER_AFTER_ROUTE + len];
        System.arraycopy(routeId16, 0, out, 0, ROUTE_ID_LENGTH);
        int p = ROUTE_ID_LENGTH;
        System.arraycopy(MAGIC, 0, out, p, 4);
        p += 4;
        out[p++] = ENV_VERSION;
        out[p++] = RESERVED;
        System.arraycopy(iv, 0, out, p, 12);
        p += 12;
        // The length is written big-endian in two bytes, so 132 becomes 0x00 0x84.
        out[p++] = (byte) ((len >> 8) & 0xff);
        out[p++] = (byte) (len & 0xff);
        System.arraycopy(ctPlusTag, 0, out, p, len);
        return out;
    }

    /**
     * @return inner datagram bytes, or null on wrong magic/version, bad length,
     *         or GCM failure.
     */
    public static byte[] tryUnwrap(byte[] datagram, byte[] skeKey32, SkeAesGcm256 gcm) {
        if (!looksLikeSke(datagram) || skeKey32 == null || skeKey32.length != 32 || gcm == null) {
            return null;
        }
        try {
            int p = ROUTE_ID_LENGTH;
            // The AAD is taken from the datagram itself; looksLikeSke has already ensured these
            // six bytes equal magic, version and reserved.
            byte[] aad = new byte[6];
            System.arraycopy(datagram, p, aad, 0, 4);
            System.arraycopy(datagram, p + 4, aad, 4, 2);
            p += 6;

            byte[] iv = new byte[12];
            System.arraycopy(datagram, p, iv, 0, 12);
            p += 12;
            int len = ((datagram[p] & 0xff) << 8) | (datagram[p + 1] & 0xff);
            p += 2;
            // Fewer than 16 bytes cannot hold the tag, and the datagram must end exactly where the
            // length says, so trailing or missing bytes reject the packet.
            if (len < 16 || datagram.length != p + len) {
                return null;
            }
            byte[] ctPlusTag = new byte[len];
            System.arraycopy(datagram, p, ctPlusTag, 0, len);
            return gcm.decryptGcm256(skeKey32, iv, aad, ctPlusTag);
        } catch (Exception ex) {
            return null;
        }
    }
}
