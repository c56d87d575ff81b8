package net.jalrimex.ptt.core.session;

/** Runs work on the app main thread. */
public interface PttMainThreadRunner {
    /**
     * The controller posts the authentication emit and its callbacks here from the waiting thread.
     */
    void runOnMain(Runnable r);
}
