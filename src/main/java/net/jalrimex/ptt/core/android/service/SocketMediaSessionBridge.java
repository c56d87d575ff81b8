/*
 * Turns hardware media buttons into PTT events. createAndActivate builds an active MediaSession
 * whose callback converts headset-hook and record key presses into PTT down/up broadcasts through
 * the service. All other keys fall through to the default MediaSession handling. release
 * deactivates and frees the session.
 */
package net.jalrimex.ptt.core.android.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Build;
import android.view.KeyEvent;

import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;

public final class SocketMediaSessionBridge {

    private SocketMediaSessionBridge() {
    }

    public static MediaSession createAndActivate(Context context, final SocketService service) {
        MediaSession mediaSession = new MediaSession(context, "PTTClient");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                // On API 33 and above, the typed getParcelableExtra overload is used; older
                // releases use the untyped call and a cast.
                KeyEvent ke = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        ? mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class)
                        : (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ke == null) {
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
                int keyCode = ke.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
                    // Holding the button produces repeated ACTION_DOWN events with rising repeat
                    // counts. Only repeat 0 sends DOWN; repeats 1, 2 and so on are dropped, and
                    // the later ACTION_UP sends UP.
                    if (ke.getAction() == KeyEvent.ACTION_DOWN && ke.getRepeatCount() == 0) {
                        service.dispatchBtPttBroadcast(PttRealtimeConstants.ACTION_BT_PTT_DOWN);
                    } else if (ke.getAction() == KeyEvent.ACTION_UP) {
                        service.dispatchBtPttBroadcast(PttRealtimeConstants.ACTION_BT_PTT_UP);
                    }
                    // Both PTT keys are consumed here, even on ignored repeats, so they never
                    // reach the default handler.
                    return true;
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });
        // A media key that finds no active session goes to the app's media button receiver. The
        // system adds the key event to the intent, so it must stay mutable.
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(context, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context,
                        ((PttSocketServiceApplication) service.getApplication()).getButtonEventBroadcastReceiverClass()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        mediaSession.setActive(true);
        return mediaSession;
    }

    /**
     * Takes Object, and ignores null or any non-MediaSession value. The session is deactivated
     * before it is released.
     */
    public static void release(Object mediaSession) {
        if (mediaSession instanceof MediaSession) {
            MediaSession s = (MediaSession) mediaSession;
            s.setActive(false);
            s.release();
        }
    }
}
