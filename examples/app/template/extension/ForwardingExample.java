/*
 * Does Telegram's part, under Robolectric, and shows the extension at work: saves two rules,
 * starts the extension as the patched app does, switches automation on, hands in incoming
 * messages and prints what Telegram's SendMessagesHelper was asked, the runtime status, the
 * counters and Telegram's connection; then switches automation off and prints the connection
 * again. Run it with: mvn -B -q test -Pexample
 */
package app.template.extension;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;

import app.template.extension.forwarding.ForwardingRule;
import app.template.extension.telegram.MorpheForwardingHooks;
import app.template.extension.telegram.SharedPreferencesForwardingRuleStore;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationsService;
import org.telegram.tgnet.TLRPC;

/**
 * Runs under Robolectric so that SharedPreferences, the main looper, logging and service shadows
 * work in a plain JVM test; the example prints what happened and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardingExample {
    /**
     * Wraps a plain TLRPC.Message in a MessageObject, setting only dialog id, id, text and
     * noforwards. Because the message is not one of the secret-chat or service subclasses, the
     * hooks' instanceof checks see false for both.
     */
    private static MessageObject incoming(long chat, int id, String text, boolean protectedContent) {
        TLRPC.Message owner = new TLRPC.Message();
        owner.dialog_id = chat;
        owner.id = id;
        owner.message = text;
        owner.noforwards = protectedContent;
        return new MessageObject(owner);
    }

    /**
     * The two loops drain Robolectric's started-service and stopped-service queues, so a later
     * call lists only requests made since this one. The "Notifications" preferences go through a
     * TreeMap so their keys print in sorted order.
     */
    private static void printTelegram(Application app, String when, NotificationsService service) {
        SharedPreferences notifications = app.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
        System.out.println("Telegram " + when + ":");
        System.out.println("  Notifications preferences: " + new TreeMap<>(notifications.getAll()));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConnectionsManager")) {
            System.out.println("  ConnectionsManager: " + item.msg);
        }
        // Counts as in the foreground only while a foreground notification has been posted and no
        // stopForeground has been recorded since.
        System.out.println("  NotificationsService in the foreground: "
                + (Shadows.shadowOf(service).getLastForegroundNotification() != null
                && !Shadows.shadowOf(service).isForegroundStopped()));
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("  service started: " + intent.getComponent().getShortClassName());
        }
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStoppedService()) != null; ) {
            System.out.println("  service stopped: " + intent.getComponent().getShortClassName());
        }
    }

    /**
     * The rules are saved first, so they are already in the "morphe_forwarding" file when the
     * hooks build and start the coordinator.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesForwardingRuleStore store = new SharedPreferencesForwardingRuleStore(app);
        // "news" forwards from -100 to -200 and -300 unless "advert" appears, with the sender's
        // name shown (final true). "deals" copies from -400 to -500 when "sale" appears, ignoring
        // case, so "Big SALE today" matches. It uses the ten-argument constructor, so
        // showSenderName takes its default.
        store.saveRules(Arrays.asList(
                new ForwardingRule("news", "News to two chats", true,
                        new LinkedHashSet<>(Arrays.asList(-100L)), new LinkedHashSet<>(Arrays.asList(-200L, -300L)),
                        null, Arrays.asList("advert"), ForwardingRule.MatchMode.ANY, false,
                        ForwardingRule.DeliveryMode.FORWARD, true),
                new ForwardingRule("deals", "Copy deals", true,
                        new LinkedHashSet<>(Arrays.asList(-400L)), new LinkedHashSet<>(Arrays.asList(-500L)),
                        Arrays.asList("sale"), null, ForwardingRule.MatchMode.ANY, false,
                        ForwardingRule.DeliveryMode.COPY)));

        // Telegram's part: its context, and the NotificationsService that its manifest declares
        // as a remote-messaging foreground service, with that permission.
        ApplicationLoader.applicationContext = app;
        // Registers the service with its foreground type so the shadow package manager can resolve
        // the keep-alive and Telegram service intents.
        ServiceInfo info = new ServiceInfo();
        info.packageName = app.getPackageName();
        info.name = NotificationsService.class.getName();
        info.mForegroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
        Shadows.shadowOf(app.getPackageManager()).addOrUpdateService(info);
        Shadows.shadowOf(app).grantPermissions("android.permission.FOREGROUND_SERVICE_REMOTE_MESSAGING");

        // automation_enabled is still false here, so onApplicationCreate does not start the
        // coordinator. The switch on the next line starts it, as a user would.
        MorpheForwardingHooks.onApplicationCreate(app);
        MorpheForwardingHooks.setAutomationEnabled(app, true);
        // Runs whatever was posted to the main looper, so the service start requests exist before
        // they are searched.
        ShadowLooper.idleMainLooper();
        // Android starts the NotificationsService that the extension asked for.
        Intent start = null;
        // Every matching intent overwrites start, so the last request wins. If none matches,
        // buildService receives a null intent.
        for (Intent intent : Shadows.shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(NotificationsService.class.getName())) {
                start = intent;
            }
        }
        // Robolectric never runs a started service by itself. create() and startCommand(flags 0,
        // startId 1) play Android's part.
        ServiceController<NotificationsService> telegramService =
                Robolectric.buildService(NotificationsService.class, start).create().startCommand(0, 1);

        // Message 1 matches "news" and goes to both -200 and -300. Message 2 matches "deals" and
        // is copied to -500. Message 3 hits the "advert" exclude and is not sent. Message 4
        // contains "sale", but noforwards makes the gateway skip it as protected.
        MorpheForwardingHooks.onIncomingMessage(0, incoming(-100L, 1, "Breaking news", false));
        MorpheForwardingHooks.onIncomingMessage(0, incoming(-400L, 2, "Big SALE today", false));
        MorpheForwardingHooks.onIncomingMessage(0, incoming(-100L, 3, "An advert for you", false));
        MorpheForwardingHooks.onIncomingMessage(0, incoming(-400L, 4, "Private sale, protected", true));

        // Waits until forwarded.news (2), copied.deals (1) and copy_skipped.deals (1) add up to 4.
        // Each round idles the main looper, because the gateway posts the SendMessagesHelper call
        // there. It gives up after 500 rounds of about 10 ms each.
        SharedPreferences preferences = app.getSharedPreferences("morphe_forwarding", Context.MODE_PRIVATE);
        for (int i = 0; i < 500 && preferences.getLong("count.forwarded.news", 0)
                + preferences.getLong("count.copied.deals", 0)
                + preferences.getLong("count.copy_skipped.deals", 0) < 4; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A last pause and idle picks up anything posted just after the counters reached four.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();

        System.out.println("SendMessagesHelper was asked:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SendMessagesHelper")) {
            System.out.println("  " + item.msg);
        }
        System.out.println("Runtime status: " + preferences.getString("runtime_status", null));
        System.out.println("Counters:");
        // Keys have the form "count." + event + "." + rule id. The TreeMap keeps the printed order
        // stable.
        for (Map.Entry<String, ?> entry : new TreeMap<>(preferences.getAll()).entrySet()) {
            if (entry.getKey().startsWith("count.")) {
                System.out.println("  " + entry.getKey() + " = " + entry.getValue());
            }
        }
        printTelegram(app, "with automation on", telegramService.get());

        // Clearing the log means the second printout shows only log lines produced after
        // automation is switched off.
        ShadowLog.clear();
        MorpheForwardingHooks.setAutomationEnabled(app, false);
        ShadowLooper.idleMainLooper();
        // Android stops the promoted NotificationsService and starts it again as Telegram asks.
        telegramService.destroy();
        telegramService = Robolectric.buildService(NotificationsService.class,
                Shadows.shadowOf(app).peekNextStartedService()).create().startCommand(0, 1);
        printTelegram(app, "after switching automation off", telegramService.get());
    }
}
