package net.jalrimex.ptt.core.protocol;

/**
 * Outcomes of call setup key verification (see {@link CallSetupKeyVerifier#verify}).
 */
public enum CallSetupVerificationOutcome {
    NO_PRIOR_KEY,
    KEY_MATCHES,
    /**
     * The key changed, but the caller's 16-character device UUID matches the stored one.
     */
    TRUSTED_TRANSITION,
    OWNER_CHANGE,
    UNVERIFIED_MISMATCH,
    JWT_TGID_MISMATCH
}
