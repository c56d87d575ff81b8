package net.jalrimex.ptt.core.identity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

/**
 * Stateless helpers for the 16-digit DNI.
 * Pure java.* — safe to unit-test on a plain JVM (no Android stubs).
 *
 * <p>A DNI is 15 derived digits followed by a Luhn check digit.
 */
public final class DniCalculator {

    /**
     * The remainder by 10^15 leaves at most 15 decimal digits for the DNI body.
     */
    private static final BigInteger LIMIT = new BigInteger("1000000000000000"); // 10^15

    private DniCalculator() {}

    /** True when {@code dni} has exactly 16 digits with a valid Luhn check. */
    public static boolean isValid(String dni) {
        if (dni == null) return false;
        // Separators are ignored, so a hyphenated 4-4-4-4 DNI validates.
        String clean = dni.replaceAll("[^0-9]", "");
        if (clean.length() != 16) return false;
        return luhnCheck(clean);
    }

    /**
     * Returns the digits-only DNI form if valid; otherwise null. Strips any non-digit
     * characters so callers can pass user-typed input directly.
     */
    public static String normalize(String input) {
        if (!isValid(input)) return null;
        // Stripped again here because isValid does not return its cleaned form.
        return input.replaceAll("[^0-9]", "");
    }

    /**
     * Derives a DNI from the encoded form of a public key. Returns null when {@code pub}
     * is null or SHA-256 is unavailable.
     */
    public static String deriveFromPublicKey(PublicKey pub) {
        if (pub == null) return null;
        try {
            byte[] encoded = pub.getEncoded();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(encoded);

            byte[] first8 = new byte[8];
            System.arraycopy(hash, 0, first8, 0, 8);

            // Signum 1 reads the 8 bytes as unsigned, so the value is never negative before the
            // remainder.
            BigInteger val = new BigInteger(1, first8);
            val = val.remainder(LIMIT);

            // Zero-pads small values, e.g. 42 becomes 000000000000042, keeping the DNI at 16
            // digits.
            String digits = String.format("%015d", val);
            // Both derivations append the check digit the same way, so their results pass isValid.
            int check = calculateLuhnWithPlaceholderZero(digits);
            return digits + check;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Derives a DNI from raw key bytes. Returns null for null/empty input or when
     * SHA-256 is unavailable.
     */
    public static String deriveFromRawKeyBytes(byte[] rawKeyBytes) {
        if (rawKeyBytes == null || rawKeyBytes.length == 0) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(rawKeyBytes);

            byte[] first8 = new byte[8];
            System.arraycopy(hash, 0, first8, 0, 8);

            BigInteger val = new BigInteger(1, first8);
            val = val.remainder(LIMIT);

            String digits = String.format("%015d", val);
            int check = calculateLuhnWithPlaceholderZero(digits);
            return digits + check;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Computes the Luhn check digit for {@code digits15}: appends a placeholder 0,
     * sums with every second digit doubled, and returns the digit that makes the
     * total a multiple of ten.
     */
    private static int calculateLuhnWithPlaceholderZero(String digits15) {
        // Pad with placeholder 0 at the end
        String padded = digits15 + "0";
        int sum = 0;
        // The placeholder 0 sits where the check digit will go, so the 15 body digits get the same
        // doubling luhnCheck later applies.
        boolean doubleDigit = false; // placeholder is at rightmost, not doubled
        for (int i = padded.length() - 1; i >= 0; i--) {
            int n = Character.getNumericValue(padded.charAt(i));
            if (doubleDigit) {
                n *= 2;
                if (n > 9) n -= 9;
            }
            sum += n;
            doubleDigit = !doubleDigit;
        }
        // Example: body 000000000000001 pads to ...0010; the 1 doubles to 2, sum is 2, check digit
        // is 8, giving ...0018 whose luhnCheck sum is 10.
        return (10 - (sum % 10)) % 10;
    }

    /** Standard Luhn mod-10 check over all digits of {@code dni}. */
    private static boolean luhnCheck(String dni) {
        int sum = 0;
        boolean doubleDigit = false;
        // Walks from the right with the check digit undoubled; expects digits only, which isValid
        // ensures by stripping first.
        for (int i = dni.length() - 1; i >= 0; i--) {
            int n = Character.getNumericValue(dni.charAt(i));
            if (doubleDigit) {
                n *= 2;
                if (n > 9) n -= 9;
            }
            sum += n;
            doubleDigit = !doubleDigit;
        }
        return (sum % 10) == 0;
    }
}
