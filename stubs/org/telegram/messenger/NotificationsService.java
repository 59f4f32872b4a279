/*
 * Stand-in for Telegram's NotificationsService, the service that holds its push connection; in
 * the patched app each start is handed to MorpheTelegramKeepAlive.started.
 */
package org.telegram.messenger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.template.extension.telegram.MorpheTelegramKeepAlive;

public class NotificationsService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MorpheTelegramKeepAlive.started(this, intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
