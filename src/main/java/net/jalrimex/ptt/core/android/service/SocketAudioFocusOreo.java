/*
 * Wraps the AudioFocusRequest API for voice traffic. requestFocus builds a transient-exclusive
 * request with voice-communication usage and speech content, submits it, and returns it so the
 * caller can later pass that same object to abandon.
 */
package net.jalrimex.ptt.core.android.service;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class SocketAudioFocusOreo {

    private SocketAudioFocusOreo() {
    }

    public static AudioFocusRequest requestFocus(AudioManager am, AudioManager.OnAudioFocusChangeListener listener) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(listener)
                .build();
        am.requestAudioFocus(focusRequest);
        return focusRequest;
    }

    public static void abandon(AudioManager am, Object request) {
        // Anything other than an AudioFocusRequest, including null, is ignored, so abandoning
        // before any request was made does nothing.
        if (request instanceof AudioFocusRequest) {
            am.abandonAudioFocusRequest((AudioFocusRequest) request);
        }
    }
}
