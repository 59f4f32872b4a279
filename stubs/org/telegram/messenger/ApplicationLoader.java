/*
 * Stand-in for Telegram's ApplicationLoader: the application context it is given, and
 * startPushService, which in the patched app hands the start of NotificationsService to
 * MorpheTelegramKeepAlive.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.Intent;

import app.template.extension.telegram.MorpheTelegramKeepAlive;

public class ApplicationLoader {
    public static volatile Context applicationContext;

    public static void startPushService() {
        Context context = applicationContext;
        if (context != null) {
            MorpheTelegramKeepAlive.start(context, new Intent(context, NotificationsService.class));
        }
    }
}
