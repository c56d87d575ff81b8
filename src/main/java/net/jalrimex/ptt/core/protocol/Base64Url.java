/*
 * Decodes base64url text, which uses '-' and '_', into bytes, with or without '=' padding.
 * decodeLenient adds the missing padding based on the length modulo 4 and passes the result to a
 * strict decoder. That decoder throws IllegalArgumentException on any bad character or misplaced
 * padding. decodeLenient turns that exception, and null or empty input, into a null return.
 */
package net.jalrimex.ptt.core.protocol;

/**
 * Lenient base64url decode (unpadded or padded).
 */
public final class Base64Url {
    private Base64Url() {
    }

    public static byte[] decodeLenient(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            int len = value.length();
            StringBuilder sb = new StringBuilder(value);
            // Each group of 4 characters carries 3 bytes, so a remainder of 2 means one trailing
            // byte and a remainder of 3 means two. A remainder of 1 cannot come from any byte
            // count, so it is rejected. Example: a 6-character input gets '==' to reach 8
            // characters and decodes to 4 bytes.
            int rem = len % 4;
            if (rem == 2) {
                sb.append("==");
            } else if (rem == 3) {
                sb.append("=");
            } else if (rem == 1) {
                return null;
            }
            return decodeUrlSafePadded(sb.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] decodeUrlSafePadded(String s) {
        int len = s.length();
        if (len % 4 != 0) {
            throw new IllegalArgumentException();
        }
        int pad = 0;
        if (len > 0 && s.charAt(len - 1) == '=') {
            pad++;
        }
        if (len > 1 && s.charAt(len - 2) == '=') {
            pad++;
        }
        // Each 4-character group yields 3 bytes, minus one for each trailing '='. For 8 characters
        // ending in '==', that is 2*3-2 = 4 bytes.
        int outLen = len / 4 * 3 - pad;
        byte[] out = new byte[outLen];
        int j = 0;
        for (int i = 0; i < len; i += 4) {
            int a = fromBase64Url(s.charAt(i));
            int b = fromBase64Url(s.charAt(i + 1));
            if (a < 0 || b < 0) {
                throw new IllegalArgumentException();
            }
            char c2 = s.charAt(i + 2);
            char c3 = s.charAt(i + 3);
            // A group with '=' in its third slot must also have '=' in its fourth. Such a group
            // writes a single byte.
            if (c2 == '=') {
                if (c3 != '=') {
                    throw new IllegalArgumentException();
                }
                out[j++] = (byte) ((a << 2) | (b >> 4));
            } else {
                int c = fromBase64Url(c2);
                if (c < 0) {
                    throw new IllegalArgumentException();
                }
                if (c3 == '=') {
                    out[j++] = (byte) ((a << 2) | (b >> 4));
                    out[j++] = (byte) (((b & 0xf) << 4) | (c >> 2));
                } else {
                    int d = fromBase64Url(c3);
                    if (d < 0) {
                        throw new IllegalArgumentException();
                    }
                    out[j++] = (byte) ((a << 2) | (b >> 4));
                    out[j++] = (byte) (((b & 0xf) << 4) | (c >> 2));
                    out[j++] = (byte) (((c & 3) << 6) | d);
                }
            }
        }
        // A padded group that is not the last one writes fewer bytes than the length-based count,
        // so the totals differ and the input is rejected.
        if (j != outLen) {
            throw new IllegalArgumentException();
        }
        return out;
    }

    /**
     * Maps one base64url character to its 6-bit value from 0 to 63. Anything else, including '=',
     * '+' and '/', gives -1.
     */
    private static int fromBase64Url(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            return ch - 'A';
        } else if (ch >= 'a' && ch <= 'z') {
            return ch - 'a' + 26;
        } else if (ch >= '0' && ch <= '9') {
            return ch - '0' + 52;
        } else if (ch == '-') {
            return 62;
        } else if (ch == '_') {
            return 63;
        }
        return -1;
    }
}
