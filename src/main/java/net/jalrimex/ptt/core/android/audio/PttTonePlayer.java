package net.jalrimex.ptt.core.android.audio;

import android.media.ToneGenerator;
import android.util.Log;

import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.storage.ProfileManager;

/**
 * System-stream UI tone helper. When playing, applies the profile volume active for
 * the given tone to the {@link android.media.ToneGenerator} volume.
 */
public final class PttTonePlayer {
    /**
     * Tones are dropped silently when there is nothing to do: a missing argument, zero volume or
     * zero duration.
     */
    private static final String TAG = "PttTonePlayer";

    private PttTonePlayer() {}

    /**
     * @param toneId profile tone key (e.g. TONE_PTT_TX_END) whose volume is used.
     */
    public static void play(DeviceProfile prof, ProfileManager profileManager, String toneId, int toneType,
            int durationMs) {
        if (prof == null || profileManager == null || toneId == null) {
            return;
        }
        // A volume of zero or less means the profile is muted for this tone, so no
        // ToneGenerator is built.
        int volume = profileManager.getActiveVolume(toneId);
        if (volume <= 0) {
            return;
        }
        playRaw(prof.getAlarmToneStream(), ProfileManager.profileVolumeToToneGenerator(volume), toneType, durationMs);
    }

    /**
     * Plays a tone on the stream/volume already resolved.
     */
    public static void playRaw(final int stream, final int toneVolume, final int toneType, final int durationMs) {
        if (toneVolume <= 0 || durationMs <= 0) {
            return;
        }
        // Each call gets its own thread, because the worker sleeps for the whole tone and the
        // caller must not block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ToneGenerator tone = null;
                try {
                    tone = new ToneGenerator(stream, toneVolume);
                    tone.startTone(toneType, durationMs);
                    try {
                        // Sleeps 50 ms past the tone, so a 200 ms tone holds the generator for 250
                        // ms and release does not cut it off. An interrupt only ends the wait
                        // early.
                        Thread.sleep(durationMs + 50);
                    } catch (InterruptedException ex) {
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "playRaw", ex);
                } finally {
                    // Released in finally so the generator is freed even when construction or
                    // startTone throws.
                    if (tone != null) {
                        try {
                            tone.release();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }).start();
    }
}
