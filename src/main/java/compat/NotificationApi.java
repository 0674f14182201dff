/*
 * API 26+ notification channel and builder calls for the download and cast services, kept apart
 * so that the services load on older releases.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationApi {
    public static final String DOWNLOAD_CHANNEL_ID = "telrivo_downloads";
    public static final String CAST_CHANNEL_ID = "telrivo_local_cast";

    private NotificationApi() {
    }

    public static NotificationChannel getDownloadChannel(NotificationManager manager) {
        return manager.getNotificationChannel(DOWNLOAD_CHANNEL_ID);
    }

    public static NotificationChannel getCastChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CAST_CHANNEL_ID);
    }

    /** Nothing to prepare before a channel is made; kept as the services call it. */
    public static void prepareChannel() {
    }

    public static NotificationChannel newDownloadChannel(String name) {
        return new NotificationChannel(DOWNLOAD_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel newCastChannel(String name) {
        return new NotificationChannel(CAST_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    /** Progress notifications stay quiet: no badge, no sound, no vibration. */
    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
    }

    public static Notification.Builder newDownloadBuilder(Context context) {
        return new Notification.Builder(context, DOWNLOAD_CHANNEL_ID);
    }

    public static Notification.Builder newCastBuilder(Context context) {
        return new Notification.Builder(context, CAST_CHANNEL_ID);
    }
}
