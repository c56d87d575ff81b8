/*
 * Encodes bytes to standard padded base64 text and decodes it back. A URL-safe decoder maps '-'
 * and '_' to the standard alphabet, pads to a multiple of four and then reuses decode. Encoding
 * packs each 3 bytes into a 24-bit int and emits four 6-bit indexes into ENC. Decoding reverses
 * this through fromBase64 and rejects bad lengths, characters or padding with
 * IllegalArgumentException. Null or empty input gives an empty result from each public method.
 */
package net.jalrimex.ptt.core.util;

/**
 * Plain RFC 4648 {@code base64} alphabet and padding, without line breaks.
 */
public final class Rfc4648Base64 {
    private Rfc4648Base64() {}

    private static final char[] ENC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encodeToString(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        // Capacity equals the exact output length, 4 chars per started 3-byte group, so 5 bytes
        // give 8 chars.
        StringBuilder sb = new StringBuilder(((data.length + 2) / 3) * 4);
        int i = 0;
        // Only full triples are handled here; the 0 to 2 bytes left over are handled below.
        for (; i + 2 < data.length; i += 3) {
            // & 0xFF undoes sign extension, so a byte of -1 becomes 255 before shifting.
            int b1 = data[i] & 0xFF;
            int b2 = data[i + 1] & 0xFF;
            int b3 = data[i + 2] & 0xFF;
            int n = (b1 << 16) | (b2 << 8) | b3;
            sb.append(ENC[(n >>> 18) & 0x3f]);
            sb.append(ENC[(n >>> 12) & 0x3f]);
            sb.append(ENC[(n >>> 6) & 0x3f]);
            sb.append(ENC[n & 0x3f]);
        }
        int rem = data.length - i;
        // One leftover byte gives two chars and two pad marks. For example, 0x4D splits into 19
        // and 16, which encode as "TQ==".
        if (rem == 1) {
            int b1 = data[i] & 0xFF;
            int n = (b1 << 16);
            sb.append(ENC[(n >>> 18) & 0x3f]);
            sb.append(ENC[(n >>> 12) & 0x3f]);
            sb.append("==");
        } else if (rem == 2) {
            int b1 = data[i] & 0xFF;
            int b2 = data[i + 1] & 0xFF;
            int n = (b1 << 16) | (b2 << 8);
            sb.append(ENC[(n >>> 18) & 0x3f]);
            sb.append(ENC[(n >>> 12) & 0x3f]);
            sb.append(ENC[(n >>> 6) & 0x3f]);
            sb.append('=');
        }
        return sb.toString();
    }

    public static byte[] decode(String base64) {
        if (base64 == null || base64.length() == 0) {
            return new byte[0];
        }
        int n = base64.length();
        // Input must be whole quartets. An unpadded length such as 6 is rejected here, which is
        // why the URL-safe path pads first.
        if (n % 4 != 0) {
            throw new IllegalArgumentException();
        }
        int padding = 0;
        // Only trailing '=' are counted, at most two, so the output can be sized exactly.
        if (base64.charAt(n - 1) == '=') {
            padding++;
            if (base64.charAt(n - 2) == '=') {
                padding++;
            }
        }
        // For example, 8 chars ending in one '=' give 6 - 1 = 5 bytes.
        byte[] out = new byte[(n / 4) * 3 - padding];
        int o = 0;
        for (int i = 0; i < n; i += 4) {
            int c0 = fromBase64(base64.charAt(i));
            int c1 = fromBase64(base64.charAt(i + 1));
            // An '=' in the first or second place maps to -1 and fails here.
            if (c0 < 0 || c1 < 0) {
                throw new IllegalArgumentException();
            }
            char s2 = base64.charAt(i + 2);
            char s3 = base64.charAt(i + 3);
            if (s2 == '=') {
                if (s3 != '=') {
                    throw new IllegalArgumentException();
                }
                // Only the high 4 bits of c1 contribute; its low bits are not used.
                out[o++] = (byte) ((c0 << 2) | (c1 >> 4));
            } else {
                int c2 = fromBase64(s2);
                if (c2 < 0) {
                    throw new IllegalArgumentException();
                }
                if (s3 == '=') {
                    out[o++] = (byte) ((c0 << 2) | (c1 >> 4));
                    out[o++] = (byte) (((c1 & 0xf) << 4) | (c2 >> 2));
                } else {
                    int c3 = fromBase64(s3);
                    if (c3 < 0) {
                        throw new IllegalArgumentException();
                    }
                    out[o++] = (byte) ((c0 << 2) | (c1 >> 4));
                    out[o++] = (byte) (((c1 & 0xf) << 4) | (c2 >> 2));
                    // Reassembles the 24 bits as 6+2, 4+4 and 2+6 bits from the four symbols.
                    out[o++] = (byte) (((c2 & 3) << 6) | c3);
                }
            }
        }
        // Catches '=' inside a non-final quartet. Such a quartet writes fewer bytes than were
        // counted, so o falls short of out.length.
        if (o != out.length) {
            throw new IllegalArgumentException();
        }
        return out;
    }

    /**
     * Decode RFC 4648 URL-safe alphabet ({@code -_}), no padding, no whitespace.
     */
    public static byte[] decodeUrlSafeNoPaddingNoWrap(String encoded) {
        if (encoded == null || encoded.length() == 0) {
            return new byte[0];
        }
        StringBuilder t = new StringBuilder(encoded.length() + 4);
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '-') {
                t.append('+');
            } else if (c == '_') {
                t.append('/');
            } else {
                t.append(c);
            }
        }
        // Restores padding: a remainder of 2 gets "==" and a remainder of 3 gets "=". A remainder
        // of 1 gets "===", which decode then rejects because the second char of that quartet is
        // '='.
        while (t.length() % 4 != 0) {
            t.append('=');
        }
        return decode(t.toString());
    }

    /**
     * Maps one standard-alphabet char to its 6-bit value. It returns -1 for anything else,
     * including '=', '-' and '_'.
     */
    private static int fromBase64(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        return -1;
    }
}
