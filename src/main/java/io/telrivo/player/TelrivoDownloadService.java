/*
 * Keeps a foreground notification up that shows download progress, and removes it when asked to
 * stop. Each start command either ends the service on the stop action, or rebuilds the
 * notification from the title, progress, indeterminate and queued extras and calls the foreground
 * start again. On API 26+ the download channel is created only when NotificationApi finds none,
 * and its name and description come from string resources. On API 29+ the foreground start goes
 * through ForegroundApi instead of the id-based startForeground call.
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
import kotlin.ranges.RangesKt;

public final class TelrivoDownloadService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so it never stops the service and instead posts a
        // notification built from default values.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "io.telrivo.player.action.STOP_DOWNLOADS")) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            Object systemService = getSystemService(NOTIFICATION_SERVICE);
            NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            if (notificationManager != null && NotificationApi.getDownloadChannel(notificationManager) == null) {
                NotificationApi.prepareChannel();
                NotificationChannel channel = NotificationApi.newDownloadChannel(getString(R.string.download_channel_name));
                channel.setDescription(getString(R.string.download_channel_description));
                NotificationApi.configureChannel(channel);
                notificationManager.createNotificationChannel(channel);
            }
        }
        // Missing extras fall back to defaults: an empty title, progress 0, determinate mode and
        // no queued items.
        String title = intent != null ? intent.getStringExtra("title") : null;
        if (title == null) {
            title = "";
        }
        int progress = intent != null ? intent.getIntExtra("progress", 0) : 0;
        boolean indeterminate = intent != null ? intent.getBooleanExtra("indeterminate", false) : false;
        int queued = intent != null ? intent.getIntExtra("queued", 0) : 0;
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The content text joins a percentage and a queue count. For example, progress 42, not
        // indeterminate, with 3 queued gives "42% · +3". Indeterminate with 0 queued gives an
        // empty text. Indeterminate with 2 queued gives "+2".
        StringBuilder sb = new StringBuilder();
        if (!indeterminate) {
            sb.append(progress + "%");
        }
        if (queued > 0) {
            if (sb.length() > 0) {
                sb.append(" \u00b7 ");
            }
            sb.append("+" + queued);
        }
        String progressText = sb.toString();
        // The progress bar value is clamped to 0..100, so 150 draws a full bar and -5 draws an
        // empty one. The max of 100 matches that clamp.
        Notification notification = (sdkInt >= Build.VERSION_CODES.O ? NotificationApi.newDownloadBuilder(this) : new Notification.Builder(this)).setContentTitle(title).setContentText(progressText).setSmallIcon(android.R.drawable.stat_sys_download).setContentIntent(contentIntent).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, RangesKt.coerceIn(progress, 0, 100), indeterminate).build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        // Below API 29 the notification uses id 4201, which differs from the cast service's 4202.
        if (sdkInt >= Build.VERSION_CODES.Q) {
            ForegroundApi.startDownloadForeground(this, notification);
        } else {
            startForeground(4201, notification);
        }
        return START_NOT_STICKY;
    }
}
