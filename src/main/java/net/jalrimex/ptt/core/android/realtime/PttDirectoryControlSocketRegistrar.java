/*
 * Binds six caller-supplied listeners to fixed event names on one realtime channel through its on
 * method. The class only registers listeners and holds no state. Each event-name string must match
 * what the other end emits, because renaming one silently stops that listener from firing. No
 * argument is checked, so a null channel throws NullPointerException at the first on call.
 */
package net.jalrimex.ptt.core.android.realtime;

import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.PttSocketListener;

/**
 * Registers directory / TG / room control listeners on a realtime channel.
 */
public final class PttDirectoryControlSocketRegistrar {

    private PttDirectoryControlSocketRegistrar() {
    }

    public static void register(PttRealtimeChannel channel,
                                PttSocketListener onUpdateTarget,
                                PttSocketListener onUpdateTalkgroup,
                                PttSocketListener onRoomEvent,
                                PttSocketListener onUpdateDirectory,
                                PttSocketListener onTargetUnavailable,
                                PttSocketListener onPttInterrupt) {
        channel.on("update_target", onUpdateTarget);
        channel.on("update_talkgroup", onUpdateTalkgroup);
        channel.on("room_event", onRoomEvent);
        channel.on("update_directory", onUpdateDirectory);
        channel.on("target_unavailable", onTargetUnavailable);
        channel.on("ptt_interrupt", onPttInterrupt);
    }
}
