/*
 * Tests for MorpheForwardingKeepAliveService.onStartCommand, checking what it does with the stored
 * automation switch. With the switch on, the service enters the foreground with an ongoing
 * notification on the "morphe_forwarding_automation" channel, returns START_STICKY and writes a
 * running status. With the switch off, it stops itself, returns START_NOT_STICKY and writes no
 * status.
 */
package app.template.extension.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class MorpheForwardingKeepAliveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the runtime status that the service writes through the store's preferences.
     */
    private String status() {
        return app.getSharedPreferences("morphe_forwarding", Context.MODE_PRIVATE)
                .getString("runtime_status", null);
    }

    @Test
    public void automationOnEntersTheForegroundWithItsNotification() {
        // The switch is stored before the service is created, so onStartCommand sees automation as
        // on.
        new SharedPreferencesForwardingRuleStore(app).setEnabled(true);
        ServiceController<MorpheForwardingKeepAliveService> controller =
                Robolectric.buildService(MorpheForwardingKeepAliveService.class).create();

        // The null intent means only the stored switch decides the outcome.
        int result = controller.get().onStartCommand(null, 0, 1);

        ShadowService service = shadowOf(controller.get());
        Notification notification = service.getLastForegroundNotification();
        assertEquals(Service.START_STICKY, result);
        // The foreground notification id is fixed at 73441.
        assertEquals(73441, service.getLastForegroundNotificationId());
        assertEquals("morphe_forwarding_automation", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(service.isStoppedBySelf());
        assertEquals("Background automation service is running", status());
    }

    @Test
    public void automationOffStopsTheService() {
        // Nothing is stored here, so the switch reads as off, which is its default.
        ServiceController<MorpheForwardingKeepAliveService> controller =
                Robolectric.buildService(MorpheForwardingKeepAliveService.class).create();

        int result = controller.get().onStartCommand(null, 0, 1);

        assertEquals(Service.START_NOT_STICKY, result);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        // A null status shows the off path writes nothing to runtime_status.
        assertNull(status());
    }
}
