/*
 * Reads, saves and clears the resume token and expiry that connect-time resume checks.
 */
package net.jalrimex.ptt.core.session;

/** Persists {@code session_token} / resume fields. */
public interface PttSessionTokenStore {
    String readResumeToken();

    long readResumeExpiryMillis();

    void saveSessionToken(String token, int expiresInSeconds);

    void clearResumeToken();
}
