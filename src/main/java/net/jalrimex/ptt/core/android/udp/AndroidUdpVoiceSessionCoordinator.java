/*
 * On screen-on, asks UdpVoiceSessionPolicy whether the UDP binding has gone stale since the last
 * keepalive, given a caller-supplied threshold. If it has not, nothing changes. If it has, the
 * host marks the UDP path unavailable and handles a voice-socket disconnect, and a new probe is
 * scheduled only when the host still reports a valid UST. The two interfaces keep this logic apart
 * from whatever holds the socket state and whatever runs probes.
 */
package net.jalrimex.ptt.core.android.udp;

import android.util.Log;

import net.jalrimex.ptt.core.udp.UdpVoiceSessionPolicy;

/**
 * Android-specific UDP session/binding helpers: manage UDP datagram lifecycle and probe binding.
 */
public final class AndroidUdpVoiceSessionCoordinator {

    /**
     * Not instantiable; only the static helper is used.
     */
    private AndroidUdpVoiceSessionCoordinator() {
    }

    public interface UdpVoiceBindingHost {
        long getLastKeepaliveSentMs();

        void onUdpVoiceSocketDisconnected();

        String getCurrentUstIfValid();

        void setUdpPathAvailable(boolean available);
    }

    public interface UdpProbeScheduler {
        void scheduleUdpProbe(String ust, boolean udpPathAlreadyAvailable);
    }

    /**
     * Called when the screen turns on. If the policy considers the UDP binding likely stale
     * (keepalives were suppressed during sleep), the UDP path is marked unavailable and a new
     * probe is scheduled with the current UST; without a valid UST the probe is deferred.
     * Otherwise the UDP path is left untouched.
     */
    public static void onScreenOnUdpBindingRefresh(
            String tag,
            UdpVoiceBindingHost binding,
            UdpProbeScheduler scheduler,
            long staleThresholdMs) {
        long now = System.currentTimeMillis();
        // The UST is read once, so the value judged present for the policy is the same one handed
        // to scheduleUdpProbe.
        String ust = binding.getCurrentUstIfValid();
        UdpVoiceSessionPolicy.ScreenOnBindingDecision decision =
                UdpVoiceSessionPolicy.screenOnBindingDecision(
                        new UdpVoiceSessionPolicy.ScreenOnBindingInputs(
                                binding.getLastKeepaliveSentMs(),
                                now,
                                staleThresholdMs,
                                ust != null && ust.length() > 0
                        )
                );
        // Recomputed for logging only; the decision above used its own earlier read of the
        // keepalive time.
        long staleMs = now - binding.getLastKeepaliveSentMs();
        if (!decision.likelyStaleBinding) {
            Log.d(tag, "[UDP] screen on: keepalive maintained throughout sleep (staleMs=" + staleMs + ") — UDP path intact");
            return;
        }
        Log.d(tag, "[UDP] screen on: keepalive suppressed during sleep (staleMs=" + staleMs + ") — re-probing");
        // The path is marked unavailable before the disconnect callback, so the re-probe below
        // starts from an unavailable state.
        binding.setUdpPathAvailable(false);
        binding.onUdpVoiceSocketDisconnected();
        if (decision.shouldScheduleProbeWithUst) {
            // Passes false because the path was just marked unavailable above.
            scheduler.scheduleUdpProbe(ust, false);
        } else {
            Log.d(tag, "[UDP] screen on: UST expired — probe deferred until next udp_session_token renewal");
        }
    }
}
