/*
 * Binds the three given listeners to a channel under fixed event names, one on call each, through
 * a static-only helper whose private constructor prevents instances.
 */
package net.jalrimex.ptt.core.android.realtime;

import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.PttSocketListener;

/**
 * Registers the {@code authenticated} / {@code unauthorized} / {@code ready} listeners on a channel.
 */
public final class PttAuthStateSocketRegistrar {

    private PttAuthStateSocketRegistrar() {}

    public static void register(
            PttRealtimeChannel channel,
            PttSocketListener authenticated,
            PttSocketListener unauthorized,
            PttSocketListener ready) {
        channel.on("authenticated", authenticated);
        channel.on("unauthorized", unauthorized);
        channel.on("ready", ready);
    }
}
