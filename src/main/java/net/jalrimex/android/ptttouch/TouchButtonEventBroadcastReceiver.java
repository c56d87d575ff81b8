/*
 * Turns media-button key events for the record key or the headset hook into this app's own PTT
 * down and up broadcasts. A null intent or action, another action, a missing key event or another
 * key code is dropped. The broadcast is sent on a short-lived worker thread while goAsync keeps
 * the receiver alive until finish is called.
 */
package net.jalrimex.android.ptttouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Forwards media-button PTT key presses as app-internal PTT down/up broadcasts.
 */
public class TouchButtonEventBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        final KeyEvent ev = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (ev == null) {
            return;
        }

        int keyCode = ev.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_MEDIA_RECORD
                && keyCode != KeyEvent.KEYCODE_HEADSETHOOK) {
            return;
        }

        final int keyAction = ev.getAction();
        final Context appContext = context.getApplicationContext();
        final String pkg = appContext.getPackageName();
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // ACTION_DOWN maps to PTT down; every other key action maps to PTT up.
                    final String action = keyAction == KeyEvent.ACTION_DOWN
                            ? "net.jalrimex.android.pttclient.BT_PTT_DOWN"
                            : "net.jalrimex.android.pttclient.BT_PTT_UP";
                    Intent pttBroadcast = new Intent(action);
                    pttBroadcast.setPackage(pkg);
                    appContext.sendBroadcast(pttBroadcast);
                } finally {
                    // Runs even if sending fails, so the pending result is always released.
                    pendingResult.finish();
                }
            }
        }, "ptt-touch-media-button").start();
    }
}
