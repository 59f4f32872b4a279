/*
 * Robolectric tests for MorpheTelegramKeepAlive, which decides how Telegram's NotificationsService
 * is started. start asks for the foreground only when automation is on, both push preferences are
 * on and the remote-messaging foreground permission is granted. A foreground request is marked
 * with the IN_FRONT extra, and the service with that marker enters the foreground until automation
 * is switched off. A refused foreground start is retried when an activity resumes.
 * onAutomationChanged sets Telegram's push preferences and gives them up if the user changes them
 * or had already turned them off.
 */
package app.template.extension.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.NotificationsService;

@RunWith(RobolectricTestRunner.class)
public class MorpheTelegramKeepAliveTest {
    /**
     * The extra that marks a NotificationsService start as a foreground request; the hooks test
     * reads it too.
     */
    static final String IN_FRONT = "app.template.extension.telegram.MORPHE_KEEP_ALIVE_IN_FRONT";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences notifications =
            app.getSharedPreferences("Notifications", Context.MODE_PRIVATE);

    /**
     * Does Telegram's part: its context, and the remote-messaging NotificationsService with its
     * permission that Telegram's manifest declares. The keep-alive's static state is per process,
     * and a Robolectric run shares one process among tests, so it is cleared for each new app.
     */
    static void installTelegram(Application app) throws Exception {
        ApplicationLoader.applicationContext = app;
        ServiceInfo info = new ServiceInfo();
        info.packageName = app.getPackageName();
        info.name = NotificationsService.class.getName();
        info.mForegroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        shadowOf(app).grantPermissions("android.permission.FOREGROUND_SERVICE_REMOTE_MESSAGING");
        // If any of these field names changes, getDeclaredField throws NoSuchFieldException and
        // every test that calls installTelegram fails.
        for (String name : new String[] {"waiting", "preferenceListener", "wasInFront", "CALLBACKS_REGISTERED"}) {
            Field field = MorpheTelegramKeepAlive.class.getDeclaredField(name);
            field.setAccessible(true);
            // An AtomicBoolean is reset in place. A primitive boolean is set to false, and any
            // other field type is set to null.
            if (field.getType() == AtomicBoolean.class) {
                ((AtomicBoolean) field.get(null)).set(false);
            } else if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else {
                field.set(null, null);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        installTelegram(app);
    }

    private Intent startNotificationsService(Context context) {
        // The intent is recorded on the app's shadow. A ContextWrapper forwards calls it does not
        // override to app, so starts made through it are recorded there too.
        MorpheTelegramKeepAlive.start(context, new Intent(app, NotificationsService.class));
        return shadowOf(app).getNextStartedService();
    }

    private void automationOnWithConnection() {
        // Turns on both the automation switch and Telegram's two push keys, which together make
        // start ask for the foreground.
        new SharedPreferencesForwardingRuleStore(app).setEnabled(true);
        notifications.edit().putBoolean("pushService", true).putBoolean("pushConnection", true).commit();
    }

    @Test
    public void startAsksForTheForegroundOnlyWhenWanted() {
        // With automation off, the start carries no marker.
        assertFalse(startNotificationsService(app).hasExtra(IN_FRONT));

        automationOnWithConnection();
        assertTrue(startNotificationsService(app).hasExtra(IN_FRONT));

        shadowOf(app).denyPermissions("android.permission.FOREGROUND_SERVICE_REMOTE_MESSAGING");
        // With the permission denied, no marker is added even though the other conditions hold.
        assertFalse(startNotificationsService(app).hasExtra(IN_FRONT));
    }

    @Test
    public void startedPromotesWithTheMarkerAndDemotesWhenAutomationIsOff() {
        automationOnWithConnection();
        // The service is built from the intent that start produced, which carries the marker, and
        // is then started once.
        ServiceController<NotificationsService> controller = Robolectric
                .buildService(NotificationsService.class, startNotificationsService(app))
                .create().startCommand(0, 1);
        // The connection notification uses the fixed id 1297240136 on its own channel.
        assertEquals(1297240136, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("morphe_telegram_connection",
                shadowOf(controller.get()).getLastForegroundNotification().getChannelId());

        new SharedPreferencesForwardingRuleStore(app).setEnabled(false);
        // A plain second start after the switch is turned off makes the service leave the
        // foreground.
        controller.withIntent(new Intent(app, NotificationsService.class)).startCommand(0, 2);

        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aRefusedForegroundStartIsRetriedWhenAnActivityResumes() {
        automationOnWithConnection();
        MorpheTelegramKeepAlive.registerActivityCallbacks(app);
        // Throws from startForegroundService, as Android does when a foreground start is refused
        // in the background.
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed from the background");
            }
        };
        // The refused start falls back to an intent without the marker.
        assertFalse(startNotificationsService(refusing).hasExtra(IN_FRONT));

        // setup takes the activity through resume, and draining the looper runs the registered
        // callback, which retries the start with the marker.
        Robolectric.buildActivity(Activity.class).setup();
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(app).getNextStartedService().hasExtra(IN_FRONT));
    }

    @Test
    public void aUsersOwnChangeDropsOwnershipSoSwitchingOffLeavesIt() {
        // Switching on writes pushService, and the keep-alive takes ownership of it.
        MorpheTelegramKeepAlive.onAutomationChanged(app, true);
        assertTrue(notifications.getBoolean("pushService", false));

        // The user turns pushConnection off directly, so the keep-alive no longer owns the
        // preferences.
        notifications.edit().putBoolean("pushConnection", false).commit();
        MorpheTelegramKeepAlive.onAutomationChanged(app, false);

        // Switching off therefore leaves both keys as the user left them.
        assertTrue(notifications.getBoolean("pushService", false));
        assertFalse(notifications.getBoolean("pushConnection", true));
    }

    @Test
    public void anExplicitlyDisabledPreferenceIsRespected() {
        // An explicit false set before automation is turned on stays false. pushConnection is
        // never written and the ownership flag stays unset.
        notifications.edit().putBoolean("pushService", false).commit();

        MorpheTelegramKeepAlive.onAutomationChanged(app, true);

        assertFalse(notifications.getBoolean("pushService", true));
        assertFalse(notifications.contains("pushConnection"));
        assertFalse(app.getSharedPreferences("morphe_telegram_background_connection", Context.MODE_PRIVATE)
                .getBoolean("enabled_by_morphe", false));
    }
}
