/*
 * Posts and cancels the app's system notifications: a general notice, encrypted-DM and
 * DM-decrypt-failure notices, emergency alerts and an incoming-voice banner. The constructor
 * caches the NotificationManager and, on API 26 and later, creates the DM, alert and voice-RX
 * channels that the post methods target. The DM, alert and decrypt-fail notices resolve the
 * sender's label through ContactLabelManager and open MessageThreadActivity for that peer. The
 * voice banner opens the application's main activity class. Notice ids come from the sender DNI's
 * hash, so a newer notice for the same sender replaces the older one.
 */
package net.jalrimex.ptt.core.android.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

public class NotificationHandler {
    private Application mApplication;
    private NotificationManager notificationManager = null;

    /**
     * Channel ids are passed to the builders below; the channels that carry them are created in
     * createChannels.
     */
    static final String CHANNEL_DM    = "ptt_dm";

    static final String CHANNEL_ALERT = "ptt_alert";

    static final String CHANNEL_VOICE_RX = "ptt_voice_rx";

    /**
     * A fixed id shared by post and cancel, so there is only ever one voice banner, and
     * cancelVoiceRxNotification removes it.
     */
    static final int NOTIF_INCOMING_VOICE = PttRealtimeConstants.NOTIFICATION_ID.VOICE_RX;
    /**
     * Channels are created here, before any post. Creating a channel id that already exists adds
     * no duplicate.
     */
    public NotificationHandler(Application application) {

        this.mApplication = application;
        this.notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannels();
    }

    private void createChannels() {

        // Channels exist only from API 26. On older versions NotificationCompat ignores the
        // channel id, and the priority set on each builder applies instead.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)    {
            NotificationChannel dm=new NotificationChannel(CHANNEL_DM,"Encrypted Messages",NotificationManager.IMPORTANCE_HIGH);
            dm.setDescription("Inbound encrypted direct messages");
            notificationManager.createNotificationChannel(dm);
            NotificationChannel alert=new NotificationChannel(CHANNEL_ALERT,"PTT Alerts",NotificationManager.IMPORTANCE_HIGH);
            alert.setDescription("Emergency alert signals from contacts");
            alert.enableVibration(true);
            notificationManager.createNotificationChannel(alert);
            // Uses high importance like the other two channels, but with vibration turned off.
            NotificationChannel voiceRx=new NotificationChannel(CHANNEL_VOICE_RX,"Incoming Voice",NotificationManager.IMPORTANCE_HIGH);
            voiceRx.setDescription("Banner shown when an incoming PTT transmission begins");
            voiceRx.enableVibration(false);
            notificationManager.createNotificationChannel(voiceRx);
        }

    }

    /**
     * Always posts under ID 1, so each call replaces the previous notice. It goes on the service's
     * channel, which SocketService creates, as API 26 and later show no notification without one.
     */
    public void notifyThis(String title, String message) {

        androidx.core.app.NotificationCompat.Builder b = new androidx.core.app.NotificationCompat.Builder(mApplication,
                SocketService.NOTIFICATION_CHANNEL_ID_SERVICE);

        b.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notif_flag)
                .setTicker("{your tiny message}")
                .setContentTitle(title)
                .setContentText(message)
                .setContentInfo("INFO")
                .setNotificationSilent();

        notificationManager.notify(1, b.build());

    }

    public void postDmNotification(Context context, String senderDni, String msgid) {
        try {
            String label = net.jalrimex.ptt.core.android.contacts.ContactLabelManager
                    .getInstance(context).resolveLabel(senderDni);
            // The same id is used in postDmDecryptFailNotification, so a DM notice and a
            // decrypt-failure notice for one sender replace each other. A null senderDni throws
            // here, and the exception is only logged.
            int notifId = Math.abs(senderDni.hashCode());
            Intent tap = new Intent();
            // The target is addressed by class name inside the app package, so the activity must
            // exist as package name plus ".MessageThreadActivity".
            tap.setClassName(context.getPackageName(),
                    context.getPackageName() + ".MessageThreadActivity");
            tap.putExtra("peerDni", senderDni);
            tap.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using the notice id as the request code gives each sender its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes its peerDni extra.
            PendingIntent pi = PendingIntent.getActivity(context, notifId, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Deliberately do NOT leak any decrypted content — notification body is generic.
            Notification n = new androidx.core.app.NotificationCompat.Builder(context, CHANNEL_DM)
                    .setSmallIcon(R.drawable.ic_notif_message)
                    .setContentTitle(label)
                    .setContentText("New encrypted message")
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pi)
                    .build();
            notificationManager.notify(notifId, n);
        } catch (Exception e) {
            // Failures are logged and never reach the caller, so a broken notice does not
            // interrupt message handling.
            android.util.Log.w("NotificationHandler", "postDmNotification failed", e);
        }
    }

    /** Posts a high-priority emergency alert notification for the sender. */
    public void postAlertNotification(Context context, String senderDni, String msgid) {
        try {
            String label = net.jalrimex.ptt.core.android.contacts.ContactLabelManager
                    .getInstance(context).resolveLabel(senderDni);
            // The "alert_" prefix gives alerts an id apart from the DM notices for the same
            // sender, so both can be shown at once.
            int notifId = Math.abs(("alert_" + senderDni).hashCode());
            Intent tap = new Intent();
            tap.setClassName(context.getPackageName(),
                    context.getPackageName() + ".MessageThreadActivity");
            tap.putExtra("peerDni", senderDni);
            tap.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(context, notifId, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new androidx.core.app.NotificationCompat.Builder(context, CHANNEL_ALERT)
                    .setSmallIcon(R.drawable.ic_notif_flag)
                    .setContentTitle("ALERT — " + label)
                    .setContentText("Emergency signal")
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_ALL)  // vibrate + sound for visibility
                    .setContentIntent(pi)
                    .build();
            notificationManager.notify(notifId, n);
        } catch (Exception e) {
            android.util.Log.w("NotificationHandler", "postAlertNotification failed", e);
        }
    }

    public void postDmDecryptFailNotification(Context context, String senderDni) {
        try {
            String label = net.jalrimex.ptt.core.android.contacts.ContactLabelManager
                    .getInstance(context).resolveLabel(senderDni);
            // Shares its id with the DM notice for this sender, so whichever is posted last is the
            // one shown.
            int notifId = Math.abs(senderDni.hashCode());
            Intent tap = new Intent();
            tap.setClassName(context.getPackageName(),
                    context.getPackageName() + ".MessageThreadActivity");
            tap.putExtra("peerDni", senderDni);
            tap.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(context, notifId, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new androidx.core.app.NotificationCompat.Builder(context, CHANNEL_DM)
                    .setSmallIcon(R.drawable.ic_notif_message)
                    .setContentTitle(label)
                    .setContentText("Encrypted message (could not decrypt)")
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pi)
                    .build();
            notificationManager.notify(notifId, n);
        } catch (Exception e) {
            android.util.Log.w("NotificationHandler", "postDmDecryptFailNotification failed", e);
        }
    }

    /**
     * Voice-RX banner shown when a talkspurt begins. Tapping it opens the main activity;
     * without caller text a generic one is shown.
     */
    public void postVoiceRxNotification(Context context, String callerDni) {
        try {
            Class<?> mainCls = ((net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication)
                    mApplication).getMainActivityClass();
            // FLAG_ACTIVITY_SINGLE_TOP + FLAG_UPDATE_CURRENT mirrors the DM notification pattern.
            Intent tap = new Intent(context, mainCls);
            tap.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is the fixed banner id, so FLAG_UPDATE_CURRENT keeps reusing a
            // single PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(context, NOTIF_INCOMING_VOICE, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Use the caller label only if non-empty; fall back to a generic text so the
            // banner is never blank.
            String title = (callerDni != null && !callerDni.isEmpty())
                    ? callerDni : "Incoming call";
            Notification n = new androidx.core.app.NotificationCompat.Builder(context, CHANNEL_VOICE_RX)
                    .setSmallIcon(R.drawable.ic_notif_flag)
                    .setContentTitle("Incoming PTT")
                    .setContentText(title)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pi)
                    .build();
            // Posting under the fixed id replaces a banner already shown instead of stacking a new
            // one.
            notificationManager.notify(NOTIF_INCOMING_VOICE, n);
        } catch (Exception e) {
            android.util.Log.w("NotificationHandler", "postVoiceRxNotification failed", e);
        }
    }

    /** Cancels the voice-RX banner. */
    public void cancelVoiceRxNotification() {
        // Has no effect when no banner is showing.
        notificationManager.cancel(NOTIF_INCOMING_VOICE);
    }
}
