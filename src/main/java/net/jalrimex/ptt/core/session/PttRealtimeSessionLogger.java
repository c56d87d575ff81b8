/*
 * Receives the session controller's messages at four levels, with error also carrying the
 * throwable. NO_OP discards every call and serves where no logging is wanted.
 */
package net.jalrimex.ptt.core.session;

/** Log hooks for the session controller. */
public interface PttRealtimeSessionLogger {
    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg, Throwable t);

    PttRealtimeSessionLogger NO_OP =
            new PttRealtimeSessionLogger() {
                @Override
                public void debug(String msg) {}

                @Override
                public void info(String msg) {}

                @Override
                public void warn(String msg) {}

                @Override
                public void error(String msg, Throwable t) {}
            };
}
