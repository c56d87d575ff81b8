package net.jalrimex.ptt.core.identity;

/**
 * Display formatting and commit classification for dialer input. Hyphens are
 * display-only; classification works on the digits.
 */
public final class DialerAddressFormat {
    private DialerAddressFormat() {}

    /** Strip all non-digit characters. Null/empty → empty string. */
    public static String digitsOnly(String input) {
        if (input == null || input.length() == 0) return "";
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Display-only hyphenation for the 16-digit DNI as 4-4-4-4 or talkgroup digits
     * as 5-4-4...-4. Input longer than 16 digits is truncated; partial entry is left-grouped.
     * Re-normalize via {@link DialerAddressFormat#digitsOnly} before commit.
     */
    public static String formatDialDisplay(String digitsOnly) {
        if (digitsOnly == null || digitsOnly.length() == 0) return "";
        String d = digitsOnly;
        // Extra digits are dropped, so a 17-digit string shows as its first 16 in 4-4-4-4.
        if (d.length() > 16) {
            d = d.substring(0, 16);
        }
        if (d.length() == 16) {
            return d.substring(0, 4) + "-" + d.substring(4, 8) + "-"
                    + d.substring(8, 12) + "-" + d.substring(12, 16);
        }
        // Up to five digits get no hyphen, matching the five-digit group limit.
        if (d.length() <= 5) {
            return d;
        }
        // Here the input has 6 to 15 digits, so the first block is always 5; e.g. 123456789 shows
        // as 12345-6789 and 12 digits as 12345-6789-012.
        StringBuilder sb = new StringBuilder(d.length() + 4);
        int len = d.length();
        int pos = 0;
        int first = Math.min(5, len);
        sb.append(d, pos, pos + first);
        pos += first;
        while (pos < len) {
            sb.append('-');
            int n = Math.min(4, len - pos);
            sb.append(d, pos, pos + n);
            pos += n;
        }
        return sb.toString();
    }

    /** True if the string contains a {@code *} or {@code #} character. */
    public static boolean containsStarOrHash(String input) {
        if (input == null || input.length() == 0) return false;
        return input.indexOf('*') >= 0 || input.indexOf('#') >= 0;
    }

    /** 1–5 ASCII digits parsed as an int in 0..59999. No leading-zero rules. */
    public static boolean isCommittableGroup(String digits) {
        if (digits == null) return false;
        int len = digits.length();
        // At most five digits keeps parseInt within int range; 60000 to 99999 pass here and are
        // rejected below.
        if (len < 1 || len > 5) return false;
        for (int i = 0; i < len; i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        int v = Integer.parseInt(digits);
        return v >= 0 && v <= 59999;
    }

    /** Exactly 16 Luhn-valid DNI digits. Rejects non-digits and mixed input. */
    public static boolean isCommittableDni(String digits) {
        if (digits == null || digits.length() != 16) return false;
        return DniCalculator.isValid(digits);
    }

    /** True when the input has no {@code *}/{@code #} and its digits form a committable group or DNI. */
    public static boolean isCommittable(String addressField) {
        // Checked on the raw field because digitsOnly would strip * and #.
        if (containsStarOrHash(addressField)) return false;
        String digits = digitsOnly(addressField);
        // 1–5 digits are tried as a group and 16 digits as a DNI; lengths 6–15 commit as neither.
        return isCommittableGroup(digits) || isCommittableDni(digits);
    }

    /**
     * True when the user's typed digit prefix matches the start of a peer
     * identifier (DNI or group tg_id). Non-digits in the identifier are ignored.
     */
    public static boolean matchesDigitPrefix(String peerIdentifier, String typedPrefix) {
        // An empty prefix matches every peer; a null identifier becomes "", so only an empty
        // prefix matches it.
        if (typedPrefix == null || typedPrefix.length() == 0) return true;
        String id = digitsOnly(peerIdentifier);
        return id.startsWith(typedPrefix);
    }
}
