package net.jalrimex.ptt.core.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import io.socket.client.Ack;
import io.socket.client.Socket;

import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.udp.UdpVoiceSocket;

/**
 * AlarmManager-driven keepalive receiver.
 *
 * Two responsibilities are separated into independent scheduled events:
 *
 * <b>Squawk ({@value ACTION_SQUAWK}):</b>
 * Emits a signaling squawk over the socket (battery level + timestamp) every 60 s,
 * or nudges a reconnect when the socket is not connected.
 *
 * <b>UDP keepalive ping ({@value ACTION_UDP_KEEPALIVE}):</b>
 * Sends a keepalive ping over the UDP voice socket every 25 s when the socket is ready.
 *
 * Both alarms are one-shot and rescheduled after each fire while the service is running;
 * they are scheduled via {@link #scheduleAlarm} and cancelled via {@link #cancelAlarm}.
 *
 * Each alarm handler runs on a background thread under {@link BroadcastReceiver#goAsync()}.
 */
public class SessionKeepaliveReceiver extends BroadcastReceiver {

    private static final String TAG = "SessionKeepaliveReceiver";

    /** Alarm action for the 60 s signaling squawk. */
    public static final String ACTION_SQUAWK = "net.jalrimex.android.pttclient.action.SQUAWK_ALARM";

    /** Alarm action for the scheduled UDP keepalive ping. */
    public static final String ACTION_UDP_KEEPALIVE =
            "net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent or action returns before goAsync() and reschedule(), so nothing is
        // rescheduled for it.
        final String action = (intent != null) ? intent.getAction() : null;
        if (action == null) return;

        // goAsync() keeps the broadcast alive while the work runs on a background thread.
        final PendingResult pendingResult = goAsync();

        // The finally block releases the broadcast and reschedules on every path, including early
        // returns and exceptions.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PttSocketServiceApplication app =
                            (PttSocketServiceApplication) context.getApplicationContext();
                    // This return still reaches finally, but reschedule() checks the service state
                    // again and ends the chain.
                    if (!app.getSocketServiceState()) {
                        Log.d(TAG, action + ": service not running, chain terminated");
                        return;
                    }

                    // Any other non-null action does no work here but is still rescheduled at the
                    // UDP interval.
                    if (ACTION_SQUAWK.equals(action)) {
                        handleSquawk(app);
                    } else if (ACTION_UDP_KEEPALIVE.equals(action)) {
                        handleUdpKeepalive(app);
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "keepalive receiver error action=" + action, ex);
                } finally {
                    pendingResult.finish();
                    reschedule(context, action);
                }
            }
        }, "ptt-keepalive-alarm").start();
    }

    // -------------------------------------------------------------------------

    private void handleSquawk(final PttSocketServiceApplication app) {
        // The payload is built by hand and holds only two numeric fields.
        Socket socket = app.getSocket();
        if (socket != null && socket.connected()) {
            // The ack marks inbound socket activity.
            String payload = "{\"batteryLevel\":" + app.getBatteryLevel()
                    + ",\"timestamp\":" + System.currentTimeMillis() + "}";
            // The ack arrives later on the socket's own thread, after this worker thread has
            // finished.
            socket.emit("squawk", payload, new Ack() {
                @Override
                public void call(Object... args) {
                    app.markSocketInboundActivity();
                    Log.d(TAG, "squawk ack received");
                }
            });
            Log.d(TAG, "squawk emitted batteryOptExempt=" + app.isBatteryOptimizationExempted());
        } else {
            Log.d(TAG, "squawk: socket not connected, nudging reconnect");
            // The squawk chain keeps running at 60 s, so a reconnect is nudged once per interval
            // until the socket connects.
            app.nudgeReconnect();
        }
    }

    private void handleUdpKeepalive(PttSocketServiceApplication app) {
        UdpVoiceSocket udpSocket = app.getUdpVoiceSocket();
        if (udpSocket == null) {
            Log.d(TAG, "udp keepalive: no UdpVoiceSocket, skipped");
            return;
        }
        // If the UDP socket is not fully ready, log the block reason and skip.
        if (!udpSocket.isReady()) {
            // The ping is skipped, but the alarm is still rescheduled, so it is retried after 25
            // s.
            Log.d(TAG, "udp keepalive: not ready (" + udpSocket.getUdpTxBlockReason() + "), skipped");
            return;
        }
        udpSocket.sendKeepalivePing();
        Log.d(TAG, "udp keepalive ping sent batteryOptExempt="
                + app.isBatteryOptimizationExempted());
    }

    // -------------------------------------------------------------------------

    /** Rebuilds the alarm for the specific [action] only if the service is still running. */
    private void reschedule(Context context, String action) {
        PttSocketServiceApplication app =
                (PttSocketServiceApplication) context.getApplicationContext();
        if (!app.getSocketServiceState()) {
            Log.d(TAG, action + ": service stopped, alarm chain terminated");
            return;
        }
        // Every action except squawk uses the 25 s UDP interval.
        long delayMs = ACTION_SQUAWK.equals(action)
                ? PttRealtimeConstants.SQUAWK_INTERVAL_MS
                : PttRealtimeConstants.UDP_KEEPALIVE_INTERVAL_MS;
        scheduleAlarm(context, action, delayMs);
    }

    // -------------------------------------------------------------------------
    // Static alarm management

    /**
     * Schedules (or re-schedules) a one-shot alarm for [action], exact when allowed.
     */
    public static void scheduleAlarm(Context context, String action, long delayMs) {
        Intent i = new Intent(context, SessionKeepaliveReceiver.class);
        // Action, component and package must match cancelAlarm() exactly, or its lookup will not
        // find this PendingIntent.
        i.setAction(action);
        // explicit package
        i.setPackage(context.getPackageName());

        // API 31+ requires an explicit mutability flag. FLAG_UPDATE_CURRENT reuses one
        // PendingIntent per action, so setting a new alarm replaces the pending one instead of
        // adding another.
        int flags = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                requestCode(action),
                i,
                flags);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            Log.e(TAG, "scheduleAlarm: AlarmManager null action=" + action);
            return;
        }

        // elapsedRealtime keeps counting during sleep and matches ELAPSED_REALTIME_WAKEUP, so
        // wall-clock changes do not shift the trigger.
        long triggerAt = SystemClock.elapsedRealtime() + delayMs;

        // API 31+: only use exact if SCHEDULE_EXACT_ALARM was granted.
        // Fall back to setAndAllowWhileIdle (inexact, Doze-aware) if not.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+, exact alarms depend on a permission the user can withhold.
            if (am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
            } else {
                am.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
                Log.w(TAG, "SCHEDULE_EXACT_ALARM not granted, using inexact for " + action);
            }
        } else {
            am.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
        }
        Log.d(TAG, "alarm scheduled action=" + action + " in " + delayMs + " ms");
    }

    /** Cancels the alarm matching [action]. */
    public static void cancelAlarm(Context context, String action) {
        Intent i = new Intent(context, SessionKeepaliveReceiver.class);
        i.setAction(action);
        i.setPackage(context.getPackageName());

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling an
        // unscheduled alarm does nothing.
        int flags = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_NO_CREATE;

        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                requestCode(action),
                i,
                flags);
        if (pi == null) return;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        am.cancel(pi);
        // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
        pi.cancel();
        Log.d(TAG, "alarm cancelled action=" + action);
    }

    private static int requestCode(String action) {
        // All non-squawk actions share request code 1002.
        return ACTION_SQUAWK.equals(action) ? 1001 : 1002;
    }
}
