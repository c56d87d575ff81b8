/*
 * Classifies a call-setup public key by comparing it with an expected SHA-256 hex and with the key
 * stored on the local talkgroup. The key must first hash to the expected value; if hashing fails
 * or the hashes differ, the result is UNVERIFIED_MISMATCH. After that it reports no stored key or
 * a match. When the keys differ, the result depends on the caller's device UUID.
 */
package net.jalrimex.ptt.core.protocol;

import net.jalrimex.ptt.core.crypto.PublicKeySha256;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Pure key-change decision for {@link PttSocketEvents#PTT_CALL_SETUP}.
 * Does not load certificates or dispatch UI; caller passes shared locals.
 */
public final class CallSetupKeyVerifier {
    private CallSetupKeyVerifier() {
    }

    public static CallSetupVerificationOutcome verify(String publicKeyBase64,
                                                      String expectedSha256Hex,
                                                      String callerDeviceUuid,
                                                      int tgid,
                                                      Talkgroup localTg) {
        String computedHash = PublicKeySha256.sha256HexForPublicKey(publicKeyBase64);
        if (computedHash == null) {
            return CallSetupVerificationOutcome.UNVERIFIED_MISMATCH;
        }
        if (expectedSha256Hex == null || expectedSha256Hex.isEmpty()) {
            return CallSetupVerificationOutcome.UNVERIFIED_MISMATCH;
        }
        // The hex comparison ignores case, so upper- and lower-case digests compare equal.
        if (!computedHash.equalsIgnoreCase(expectedSha256Hex)) {
            return CallSetupVerificationOutcome.UNVERIFIED_MISMATCH;
        }
        if (localTg == null || localTg.getPublicKey() == null || localTg.getPublicKey().isEmpty()) {
            return CallSetupVerificationOutcome.NO_PRIOR_KEY;
        }
        String storedHash = PublicKeySha256.sha256HexForPublicKey(localTg.getPublicKey());
        if (storedHash != null && storedHash.equalsIgnoreCase(computedHash)) {
            return CallSetupVerificationOutcome.KEY_MATCHES;
        }
        // A changed key counts as a trusted transition only when the caller sends a 16-character
        // device UUID equal to the one stored on the talkgroup. A stored key that fails to hash
        // also reaches this step.
        if (callerDeviceUuid != null && callerDeviceUuid.length() == 16 && localTg.getDeviceUUID() != null
                && localTg.getDeviceUUID().equals(callerDeviceUuid)) {
            return CallSetupVerificationOutcome.TRUSTED_TRANSITION;
        }
        // A 16-character UUID that differs from the stored one gives OWNER_CHANGE. A missing or
        // wrong-length UUID falls through to a mismatch.
        if (callerDeviceUuid != null && callerDeviceUuid.length() == 16) {
            return CallSetupVerificationOutcome.OWNER_CHANGE;
        }
        return CallSetupVerificationOutcome.UNVERIFIED_MISMATCH;
    }
}
