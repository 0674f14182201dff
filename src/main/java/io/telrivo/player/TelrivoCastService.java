/*
 * Keeps a foreground notification up while local casting runs, and removes it when asked to stop.
 * Each start command does one of two things. A stop action ends the service. Any other intent
 * builds a notification from the channelName, title and text extras and moves the service to the
 * foreground. On API 26+ the notification channel is created only when NotificationApi finds none.
 * On API 29+ the foreground start goes through ForegroundApi instead of the id-based
 * startForeground call.
 */
package io.telrivo.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import compat.ForegroundApi;
import compat.NotificationApi;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TelrivoCastService extends Service {

    /**
     * Binding yields no binder, so the service can only be driven by start intents.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String channelLabel;
        // A null intent gives a null action, so it does not stop the service; it takes the normal
        // path with every default text.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "io.telrivo.player.action.STOP_LOCAL_CAST")) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        String channelName = intent != null ? intent.getStringExtra("channelName") : null;
        // A missing or blank channelName falls back to the default label. That label is only used
        // if the channel has to be created below.
        if (channelName == null || (channelLabel = StringsKt.isBlank(channelName) ? null : channelName) == null) {
            channelLabel = "Local File Casting";
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            Object systemService = getSystemService(NOTIFICATION_SERVICE);
            NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            // The channel is created only while none exists, so a later start with a different
            // channelName leaves the existing channel's name as it was.
            if (notificationManager != null && NotificationApi.getCastChannel(notificationManager) == null) {
                NotificationApi.prepareChannel();
                NotificationChannel channel = NotificationApi.newCastChannel(channelLabel);
                NotificationApi.configureChannel(channel);
                notificationManager.createNotificationChannel(channel);
            }
        }
        String title = intent != null ? intent.getStringExtra("title") : null;
        // The title gets the same blank check as channelName. The text extra gets only a null
        // check, so an empty or blank text is shown as given.
        if (title == null || (title = StringsKt.isBlank(title) ? null : title) == null) {
            title = "Telrivo";
        }
        String text = intent != null ? intent.getStringExtra("text") : null;
        if (text == null) {
            text = "";
        }
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing and only-alert-once let repeated start commands re-post the notification without
        // alerting again.
        Notification notification = (sdkInt >= Build.VERSION_CODES.O ? NotificationApi.newCastBuilder(this) : new Notification.Builder(this)).setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.stat_sys_upload).setContentIntent(contentIntent).setOngoing(true).setOnlyAlertOnce(true).build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        // Below API 29 the notification uses id 4202, while the download service uses 4201, so
        // their notifications do not replace each other.
        if (sdkInt >= Build.VERSION_CODES.Q) {
            ForegroundApi.startCastForeground(this, notification);
        } else {
            startForeground(4202, notification);
        }
        return START_NOT_STICKY;
    }
}
