/*
 * API 29+ foreground starts with a service type, for the download (id 4201) and cast (id 4202)
 * notifications.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundApi {
    private ForegroundApi() {
    }

    public static void startDownloadForeground(Service service, Notification notification) {
        service.startForeground(4201, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static void startCastForeground(Service service, Notification notification) {
        service.startForeground(4202, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
