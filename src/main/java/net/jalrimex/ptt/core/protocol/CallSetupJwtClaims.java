package net.jalrimex.ptt.core.protocol;

/** Call setup JWT claims (tgid and sub). */
public final class CallSetupJwtClaims {
    /**
     * Plain immutable holder. sub is not checked and may be null.
     */
    public final int tgid;
    public final String sub;

    public CallSetupJwtClaims(int tgid, String sub) {
        this.tgid = tgid;
        this.sub = sub;
    }
}
