/*
 * Coordinates Telegram's own NotificationsService and its Notifications preferences so the
 * connection stays up while forwarding automation is on. onAutomationChanged turns the pushService
 * and pushConnection keys on or restores them, and a separate marker file records whether this
 * code wrote them. start and started decide whether a service start is requested and served in the
 * foreground under a remote-messaging notification. When a foreground start is refused, the
 * component is saved in waiting, and the activity-resume callback retries through applyInTelegram.
 * The static flags waiting, wasInFront and writingTelegramPreferences link these paths, and
 * applyInTelegram always runs its reflective calls on the main looper.
 */
package app.template.extension.telegram;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets Telegram's own NotificationsService hold the background connection as a
 * remote-messaging foreground service while Morphe automation is enabled.
 */
public final class MorpheTelegramKeepAlive {
    private static final String TAG = "MorpheForwarding";

    /**
     * This is a key in Telegram's Notifications preferences. The connection counts as on only when
     * both this key and BACKGROUND_CONNECTION are true.
     */
    private static final String KEEP_ALIVE = "pushService";

    private static final String BACKGROUND_CONNECTION = "pushConnection";

    private static final String OWN_PREFS = "morphe_telegram_background_connection";

    /**
     * This marker flag is set only after this code wrote both Telegram keys itself. Disabling
     * automation removes the keys only while the flag is still set.
     */
    private static final String OWNED = "enabled_by_morphe";

    /**
     * start puts this extra on an intent when it requests a foreground start, and started reads it
     * to know that startForeground is owed.
     */
    private static final String IN_FRONT =
            "app.template.extension.telegram.MORPHE_KEEP_ALIVE_IN_FRONT";

    private static final String CHANNEL_ID = "morphe_telegram_connection";

    private static final int NOTIFICATION_ID = 1297240136;

    /**
     * This bit is tested against the service's declared foregroundServiceType, and on API 34 and
     * later it is passed as the type to startForeground.
     */
    private static final int REMOTE_MESSAGING = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;

    /**
     * applyInTelegram posts here, so Telegram's methods run on the main looper whatever thread the
     * caller is on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * This ensures the activity lifecycle callbacks are registered at most once per process.
     */
    private static final AtomicBoolean CALLBACKS_REGISTERED = new AtomicBoolean();

    /**
     * This is non-null while a refused foreground start waits for a retry at the next activity
     * resume. A retry, a successful promotion or automation being switched off clears it.
     */
    private static volatile ComponentName waiting;

    /**
     * This is true while the service has been promoted here. started and the preference listener
     * use it to decide whether to demote or stop the service.
     */
    private static volatile boolean wasInFront;

    /**
     * This is set around this code's own writes to Telegram's preferences so the listener does not
     * treat them as user changes.
     */
    private static volatile boolean writingTelegramPreferences;

    /**
     * The single listener is held in a static field, which keeps it reachable because
     * SharedPreferences holds its listeners only weakly.
     */
    private static volatile SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private MorpheTelegramKeepAlive() {
    }

    /**
     * Starts Telegram's NotificationsService, requesting foreground mode when automation
     * and Telegram's background connection are enabled.
     */
    public static ComponentName start(Context context, Intent intent) {
        if (context == null || intent == null) {
            return null;
        }
        // If automation, Telegram's connection setting or the component check fails, the intent
        // starts as a plain service with no foreground request. A refusal then returns null.
        if (!wanted(context, intent.getComponent())) {
            try {
                return context.startService(intent);
            } catch (Throwable t) {
                Log.w(TAG, "Telegram's normal NotificationsService start was refused", t);
                return null;
            }
        }
        // The marker tells started that startForeground must be called for this start.
        intent.putExtra(IN_FRONT, true);
        // Before API 26 there is no separate foreground start, so the plain start carries the
        // marker and started promotes the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return context.startService(intent);
        }
        try {
            ComponentName component = context.startForegroundService(intent);
            Log.i(TAG, "Telegram NotificationsService requested as remote-messaging foreground service");
            return component;
        } catch (Throwable t) {
            // After a refusal the marker is removed so started does not try to go foreground on
            // the plain fallback start. The component is remembered so telegramShown can retry
            // when an activity resumes.
            intent.removeExtra(IN_FRONT);
            waiting = intent.getComponent();
            Log.w(TAG, "Android refused Telegram background foreground-service start; will retry on resume", t);
            try {
                return context.startService(intent);
            } catch (Throwable fallback) {
                Log.w(TAG, "Telegram normal service fallback was also refused; retry will occur on next resume", fallback);
                return null;
            }
        }
    }

    /** Called when Telegram's NotificationsService starts; promotes it or returns it to background mode. */
    public static void started(Service service, Intent intent) {
        if (service == null) {
            return;
        }
        try {
            // && binds tighter than ||, so a present intent is promoted only by its IN_FRONT
            // marker. A null intent carries no marker, so it is promoted when automation and
            // Telegram's connection are both on.
            boolean requestedInFront = intent != null && intent.getBooleanExtra(IN_FRONT, false);
            boolean enabled = automationEnabled(service) && backgroundConnectionEnabled(service);
            if (requestedInFront || intent == null && enabled) {
                enterForeground(service, true);
            } else if (wasInFront && !enabled) {
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                wasInFront = false;
                waiting = null;
                Log.i(TAG, "Telegram connection service returned to Telegram's normal background mode");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Could not promote Telegram NotificationsService", t);
        }
    }

    /** Re-applies Telegram's connection setting after a refused start once an activity is resumed. */
    public static void telegramShown(Context context) {
        // This runs only when a refused start is pending and automation is still on. waiting is
        // cleared before the retry, so later resumes do nothing until another refusal sets it
        // again.
        if (waiting == null || context == null || !automationEnabled(context)) {
            return;
        }
        waiting = null;
        Log.i(TAG, "Retrying Telegram background connection after app returned to foreground");
        applyInTelegram(context.getApplicationContext());
    }

    public static void registerActivityCallbacks(Context context) {
        // compareAndSet lets only the first caller register. A context whose application is not an
        // Application resets the flag so a later call can try again.
        if (context == null || !CALLBACKS_REGISTERED.compareAndSet(false, true)) {
            return;
        }
        Context app = context.getApplicationContext();
        if (!(app instanceof Application)) {
            CALLBACKS_REGISTERED.set(false);
            return;
        }
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Every resumed activity calls telegramShown, which returns at once unless a retry is
            // pending.
            @Override public void onActivityResumed(Activity activity) {
                telegramShown(activity.getApplicationContext());
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Enables Telegram's background connection when automation is switched on, and
     * restores Telegram's settings when it is switched off.
     */
    public static void onAutomationChanged(Context context, boolean automationEnabled) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        if (automationEnabled) {
            registerActivityCallbacks(app);
            enableOwnConnection(app);
        } else {
            // Switching off clears any pending retry, removes the keys only if this code owned
            // them, and then re-runs Telegram's push-service start so the service follows the
            // current values.
            waiting = null;
            disableOwnConnection(app);
            applyInTelegram(app);
        }
    }

    private static void enableOwnConnection(Context context) {
        try {
            SharedPreferences telegramPreferences =
                    context.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
            // The listener is attached before any write, and this code brackets its own writes
            // with writingTelegramPreferences, so only outside changes clear ownership.
            registerPreferenceListener(context, telegramPreferences);
            // If either key exists, the user or Telegram has already made a choice. Both true
            // leads only to a re-apply, while any false leaves everything as it is and writes
            // nothing.
            if (telegramPreferences.contains(KEEP_ALIVE)
                    || telegramPreferences.contains(BACKGROUND_CONNECTION)) {
                if (!telegramPreferences.getBoolean(KEEP_ALIVE, false)
                        || !telegramPreferences.getBoolean(BACKGROUND_CONNECTION, false)) {
                    Log.w(TAG, "Telegram Keep-Alive Service or Background Connection is explicitly disabled; Morphe will respect that Telegram setting");
                    return;
                }
                applyInTelegram(context);
                return;
            }
            SharedPreferences marker = context.getSharedPreferences(
                    OWN_PREFS, Context.MODE_PRIVATE);
            // Neither key is present but the ownership marker is already set, so the call only
            // re-applies and does not write the keys again.
            if (marker.getBoolean(OWNED, false)) {
                applyInTelegram(context);
                return;
            }
            writingTelegramPreferences = true;
            boolean changed;
            try {
                // commit writes synchronously and returns whether both keys were stored.
                changed = telegramPreferences.edit()
                        .putBoolean(KEEP_ALIVE, true)
                        .putBoolean(BACKGROUND_CONNECTION, true)
                        .commit();
            } finally {
                writingTelegramPreferences = false;
            }
            if (!changed) {
                Log.w(TAG, "Could not enable Telegram's own background connection preferences");
                return;
            }
            // Ownership is recorded only after a successful write, so a failed write leaves
            // disableOwnConnection with nothing to undo.
            marker.edit().putBoolean(OWNED, true).commit();
            Log.i(TAG, "Enabled Telegram Keep-Alive Service and Background Connection for Morphe automation");
            applyInTelegram(context);
        } catch (Throwable t) {
            Log.e(TAG, "Could not enable Telegram's own background connection", t);
        }
    }

    /** Honors deliberate user changes to Telegram's connection settings. */
    private static void registerPreferenceListener(
            Context context,
            SharedPreferences telegramPreferences
    ) {
        // A null check outside and again inside the class lock means only one listener is ever
        // created and registered.
        if (preferenceListener != null) {
            return;
        }
        synchronized (MorpheTelegramKeepAlive.class) {
            if (preferenceListener != null) {
                return;
            }
            Context app = context.getApplicationContext();
            preferenceListener = (preferences, key) -> {
                // Writes made by this code and changes to other keys are ignored. Any other change
                // to either key counts as the user's decision and drops ownership.
                if (writingTelegramPreferences
                        || !KEEP_ALIVE.equals(key) && !BACKGROUND_CONNECTION.equals(key)) {
                    return;
                }
                app.getSharedPreferences(OWN_PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(OWNED, false)
                        .apply();
                Log.i(TAG, "Telegram background connection setting was changed by the user; Morphe will leave it unchanged when automation is disabled");
                // If the change turned the connection off while the service was promoted here, the
                // service is stopped. Otherwise the push service start runs again, and the push
                // connection is switched on when automation and both keys are on.
                if (!backgroundConnectionEnabled(app) && wasInFront) {
                    app.stopService(new Intent().setClassName(
                            app,
                            "org.telegram.messenger.NotificationsService"));
                    wasInFront = false;
                } else {
                    applyInTelegram(app);
                }
            };
            telegramPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    private static void disableOwnConnection(Context context) {
        try {
            SharedPreferences marker = context.getSharedPreferences(
                    OWN_PREFS, Context.MODE_PRIVATE);
            // Without the ownership marker, the keys belong to the user or to Telegram and are
            // left alone.
            if (!marker.getBoolean(OWNED, false)) {
                return;
            }
            SharedPreferences telegramPreferences =
                    context.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
            boolean changed = false;
            // The keys are removed only while both are still true. The marker is removed in every
            // case, so a later enable judges the keys afresh.
            if (telegramPreferences.getBoolean(KEEP_ALIVE, false)
                    && telegramPreferences.getBoolean(BACKGROUND_CONNECTION, false)) {
                writingTelegramPreferences = true;
                try {
                    changed = telegramPreferences.edit()
                            .remove(KEEP_ALIVE)
                            .remove(BACKGROUND_CONNECTION)
                            .commit();
                } finally {
                    writingTelegramPreferences = false;
                }
            }
            marker.edit().remove(OWNED).commit();
            // The service is stopped only when this call actually removed the keys.
            if (!changed) {
                return;
            }
            context.stopService(new Intent().setClassName(
                    context,
                    "org.telegram.messenger.NotificationsService"));
            wasInFront = false;
            Log.i(TAG, "Restored Telegram's default connection settings and stopped Morphe's background connection");
        } catch (Throwable t) {
            Log.e(TAG, "Could not restore Telegram's original background connection settings", t);
        }
    }

    private static boolean backgroundConnectionEnabled(Context context) {
        try {
            SharedPreferences preferences =
                    context.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
            // Missing keys read as false, so both must be explicitly true. Any error also reads as
            // off.
            return preferences.getBoolean(KEEP_ALIVE, false)
                    && preferences.getBoolean(BACKGROUND_CONNECTION, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean automationEnabled(Context context) {
        try {
            // A new store on each call reads the current flag, and any failure counts as
            // automation being off.
            return new SharedPreferencesForwardingRuleStore(context.getApplicationContext())
                    .isEnabled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean wanted(Context context, ComponentName component) {
        if (!automationEnabled(context)
                || !backgroundConnectionEnabled(context)
                || component == null) {
            return false;
        }
        // Below API 34 no service type check applies, so the settings and a non-null component
        // decide on their own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // An unknown component makes getServiceInfo throw, and the catch below then returns
            // false.
            ServiceInfo info = pm.getServiceInfo(component, 0);
            int declaredTypes;
            try {
                // foregroundServiceType is read by reflection as a public field declared on
                // ServiceInfo; Android has no such field and keeps the value behind
                // getForegroundServiceType, which is read when that lookup fails.
                Field f = ServiceInfo.class
                        .getField("foregroundServiceType");
                declaredTypes = f.getInt(info);
            } catch (NoSuchFieldException missingField) {
                declaredTypes = info.getForegroundServiceType();
            }
            // Both the REMOTE_MESSAGING bit and a granted FOREGROUND_SERVICE_REMOTE_MESSAGING
            // permission are required. For example, declared types 0x201 pass the bit test (0x201
            // & 0x200 = 0x200) but still fail without the permission.
            boolean declared = (declaredTypes & REMOTE_MESSAGING) != 0;
            boolean permitted = context.checkSelfPermission(
                    "android.permission.FOREGROUND_SERVICE_REMOTE_MESSAGING")
                    == PackageManager.PERMISSION_GRANTED;
            if (!declared || !permitted) {
                Log.w(TAG, "Telegram NotificationsService is missing the remoteMessaging type or permission"
                        + " (declaredTypes=0x" + Integer.toHexString(declaredTypes) + ")");
            }
            return declared && permitted;
        } catch (Throwable t) {
            Log.e(TAG, "Could not verify Telegram remoteMessaging service declaration", t);
            return false;
        }
    }

    /**
     * On success this records wasInFront and clears any pending retry. Only the API 34+ call
     * passes REMOTE_MESSAGING as the service type.
     */
    private static void enterForeground(Service service, boolean returnToBackgroundOnFailure) {
        try {
            Notification notification = buildNotification(service);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                service.startForeground(
                        NOTIFICATION_ID,
                        notification,
                        REMOTE_MESSAGING);
            } else {
                service.startForeground(NOTIFICATION_ID, notification);
            }
            wasInFront = true;
            waiting = null;
            Log.i(TAG, "Telegram NotificationsService is holding the background connection in foreground");
        } catch (Throwable t) {
            // On failure the service's own component is saved as pending, so the next activity
            // resume retries through telegramShown.
            waiting = new ComponentName(service, service.getClass());
            Log.e(TAG, "Telegram NotificationsService could not enter remoteMessaging foreground mode", t);
            if (returnToBackgroundOnFailure) {
                // A foreground-service start must still be answered with startForeground before stopping.
                try {
                    // The fallback promotes the service under the data-sync type and at once stops
                    // the foreground state, leaving the service running in the background with
                    // wasInFront false.
                    service.startForeground(
                            NOTIFICATION_ID,
                            buildNotification(service),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    wasInFront = false;
                } catch (Throwable fallback) {
                    Log.e(TAG, "Could not safely complete Telegram foreground-service start", fallback);
                }
            }
        }
    }

    private static Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Each build checks for the channel and creates it only when it is missing, at minimum
            // importance with no sound, vibration or badge.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Morphe Telegram background connection",
                        NotificationManager.IMPORTANCE_MIN);
                channel.setDescription("Keeps Telegram connected for enabled Morphe automation");
                channel.setShowBadge(false);
                channel.setSound(null, null);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Morphe message automation")
                .setContentText("Keeping Telegram connected for background automation")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .setLocalOnly(true);
        return builder.build();
    }

    private static void applyInTelegram(Context context) {
        if (context == null) {
            return;
        }
        // The post returns immediately and the work runs later on the main looper, so callers
        // cannot count on its effect when this method returns.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Classes are looked up through the context's class loader without initializing
                // them.
                ClassLoader loader = context.getClassLoader();
                // A warning is logged only when neither static method can be found or run. This
                // step runs even when automation is off, which is how disabling re-applies
                // Telegram's current setting.
                try {
                    // Telegram's obfuscated startPushService first, then the unobfuscated name.
                    if (!invokeStaticNoArgs(loader,
                            "org.telegram.messenger.a",
                            "w")
                            && !invokeStaticNoArgs(
                            loader,
                            "org.telegram.messenger.ApplicationLoader",
                            "startPushService")) {
                        Log.w(TAG, "Telegram startPushService method was not found");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Could not apply Telegram's Keep-Alive Service setting", t);
                }
                try {
                    // The push connection is switched on only while automation and both Telegram
                    // keys are on. Otherwise only the service start above has any effect.
                    if (!automationEnabled(context)) {
                        return;
                    }
                    SharedPreferences notifications =
                            context.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
                    if (!notifications.getBoolean(KEEP_ALIVE, false)
                            || !notifications.getBoolean(BACKGROUND_CONNECTION, false)) {
                        return;
                    }
                    Class<?> userConfig = Class.forName(
                            "org.telegram.messenger.UserConfig", false, loader);
                    // selectedAccount may be declared on a superclass, so findField walks up the
                    // class hierarchy. Without the field, nothing is enabled.
                    Field selected = findField(userConfig, "selectedAccount");
                    if (selected == null) {
                        return;
                    }
                    selected.setAccessible(true);
                    // getInt(null) reads a static field, and its value chooses which account's
                    // ConnectionsManager instance has its push connection enabled.
                    int account = selected.getInt(null);
                    Class<?> connectionsManager = Class.forName(
                            "org.telegram.tgnet.ConnectionsManager", false, loader);
                    Method getInstance = connectionsManager.getMethod("getInstance", int.class);
                    Object manager = getInstance.invoke(null, account);
                    if (manager != null) {
                        Method setPushConnection = manager.getClass().getMethod(
                                "setPushConnectionEnabled", boolean.class);
                        setPushConnection.invoke(manager, true);
                        Log.i(TAG, "Enabled Telegram ConnectionsManager push connection for Morphe automation");
                    }
                } catch (Throwable t) {
                    // Any reflection failure in this block is only logged, and the written
                    // preferences are left as they are.
                    Log.w(TAG, "Telegram push connection could not be enabled; the saved preferences apply on next start", t);
                }
            }
        });
    }

    private static boolean invokeStaticNoArgs(
            ClassLoader loader,
            String className,
            String methodName
    ) {
        try {
            // The method must be declared on this class itself, since inherited methods are not
            // searched. Any failure returns false, including the method throwing, so the caller
            // then tries the next name as well.
            Class<?> clazz = Class.forName(className, false, loader);
            Method method = clazz.getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(null);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Field findField(Class<?> clazz, String name) {
        Class<?> current = clazz;
        // This walks from the class up through its superclasses and returns the first declared
        // field with the name. It returns null once the hierarchy runs out.
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
