/*
 * Runs a foreground service with an ongoing low-importance notification while the forwarding rule
 * store reports automation as enabled, and stops itself otherwise. onCreate registers the
 * notification channel before any start command builds a notification on it. Each start checks the
 * enabled flag again and writes a readable runtime status back to the same store. The service asks
 * the system to recreate it only after it has entered the foreground.
 */
package app.template.extension.telegram;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service that keeps forwarding automation running in the background
 * while automation is enabled.
 */
public final class MorpheForwardingKeepAliveService extends Service {
    private static final String CHANNEL_ID = "morphe_forwarding_automation";
    private static final int NOTIFICATION_ID = 73441;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new store is read on every start command, so a start that arrives after automation is
        // switched off stops the service instead of keeping it alive.
        SharedPreferencesForwardingRuleStore store =
                new SharedPreferencesForwardingRuleStore(getApplicationContext());
        // When automation is off, this start ends without entering the foreground, and
        // START_NOT_STICKY keeps the system from restarting the service on its own.
        if (!store.isEnabled()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Notification notification = buildNotification();
        try {
            // API 34 and later use the three-argument startForeground, which carries a service
            // type value. Older levels use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            Log.i("MorpheForwarding", "Foreground automation service started");
            store.setRuntimeStatus("Background automation service is running");
            return START_STICKY;
        } catch (Throwable t) {
            Log.e("MorpheForwarding", "Could not enter foreground for automation service", t);
            store.setRuntimeStatus("Background service failed: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            stopSelf(startId);
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started, never bound.
        return null;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so earlier levels skip this step and build
        // the notification without a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Morphe message automation",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Keeps enabled Telegram forwarding automation running in the background");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        // From API 26 the builder must name CHANNEL_ID so the notification posts on the channel
        // that onCreate registered.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Morphe message automation")
                .setContentText("Automatic forwarding is active in the background")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        return builder.build();
    }
}
