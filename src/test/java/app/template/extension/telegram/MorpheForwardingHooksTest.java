/*
 * Robolectric tests that run the forwarding hooks from start to finish. Each test saves a rule
 * through the store and starts the hooks with onApplicationCreate. It then feeds in an incoming
 * message and waits for a per-rule counter in the "morphe_forwarding" preferences. Only then does
 * it check the line logged under the SendMessagesHelper tag, the other counters, the runtime
 * status and which services were started or stopped. The last test also checks that
 * setAutomationEnabled turns on, and later clears, Telegram's push preferences, the
 * background-connection flag and both services.
 */
package app.template.extension.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.template.extension.forwarding.ForwardingRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationsService;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class MorpheForwardingHooksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the switch, the runtime status and the "count.<event>.<ruleId>" counters that the
     * store writes; the tests read them by key.
     */
    private final SharedPreferences preferences =
            app.getSharedPreferences("morphe_forwarding", Context.MODE_PRIVATE);

    /**
     * The dialog id is the source chat that a rule matches. The id shows up in the logged
     * "messages=[...]". The text is matched against the rule's keywords.
     */
    static MessageObject message(long dialogId, int id, String text) {
        TLRPC.Message owner = new TLRPC.Message();
        owner.dialog_id = dialogId;
        owner.id = id;
        owner.message = text;
        return new MessageObject(owner);
    }

    /**
     * Polls up to 500 times, draining the main looper and sleeping 10 ms each round, so it waits
     * about 5 s at most. The final assert fails the test if the condition is still false after the
     * last try.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        // Resets the shared Telegram context, the NotificationsService entry and the keep-alive's
        // static state, so each test starts fresh.
        MorpheTelegramKeepAliveTest.installTelegram(app);
    }

    /**
     * Each send appears as one log line under this tag, so the list size is the number of messages
     * sent.
     */
    private List<ShadowLog.LogItem> sent() {
        return ShadowLog.getLogsForTag("SendMessagesHelper");
    }

    /**
     * The rule and the enabled switch are stored before onApplicationCreate runs, so the hooks
     * start with that state already saved.
     */
    private void startWith(ForwardingRule rule) {
        SharedPreferencesForwardingRuleStore store = new SharedPreferencesForwardingRuleStore(app);
        store.saveRules(Collections.singletonList(rule));
        store.setEnabled(true);
        MorpheForwardingHooks.onApplicationCreate(app);
    }

    /**
     * Rule r1 matches source 100 with the keyword "sale" and forwards to 200. It has no exclude
     * list, uses ANY matching and is not case-sensitive. Only the sender-name flag varies between
     * tests.
     */
    private static ForwardingRule forwardRule(boolean showSenderName) {
        return new ForwardingRule("r1", "Rule r1", true, Collections.singleton(100L),
                Collections.singleton(200L), Collections.singletonList("sale"), null,
                ForwardingRule.MatchMode.ANY, false, ForwardingRule.DeliveryMode.FORWARD, showSenderName);
    }

    @Test
    public void aMatchingMessageIsForwardedWithItsAuthor() throws Exception {
        startWith(forwardRule(true));

        MorpheForwardingHooks.onIncomingMessage(1, message(100L, 55, "big sale"));
        // The test waits on the "forwarded" counter and only then checks the queued and automation
        // counters recorded alongside it.
        await(() -> preferences.getLong("count.forwarded.r1", 0) == 1);

        assertEquals(1, sent().size());
        // With showSenderName true, message 55 from dialog 100 goes to dialog 200 on account 1
        // "with author".
        assertEquals("sendMessage account=1 dialog=200 messages=[55] with author notify=true",
                sent().get(0).msg);
        assertEquals(1, preferences.getLong("count.automation.r1", 0));
        assertEquals(1, preferences.getLong("count.forward_queued.r1", 0));
        assertEquals("FORWARD queued for Rule r1 → 200", preferences.getString("runtime_status", null));
        // The first match also starts the keep-alive service.
        assertEquals(MorpheForwardingKeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aForwardHidesTheAuthorWhenTheRuleDoesNotShowTheSender() throws Exception {
        startWith(forwardRule(false));

        MorpheForwardingHooks.onIncomingMessage(1, message(100L, 57, "sale"));
        await(() -> preferences.getLong("count.forwarded.r1", 0) == 1);

        // The same forward with showSenderName false is logged "without author".
        assertEquals("sendMessage account=1 dialog=200 messages=[57] without author notify=true",
                sent().get(0).msg);
    }

    @Test
    public void aMatchingMessageIsCopiedWithoutItsAuthor() throws Exception {
        startWith(SharedPreferencesForwardingRuleStoreTest.rule("r2", ForwardingRule.DeliveryMode.COPY, 300L));

        // "SALE now" still matches "sale" because the rule is not case-sensitive. Account 0 is
        // carried into the send.
        MorpheForwardingHooks.onIncomingMessage(0, message(100L, 56, "SALE now"));
        await(() -> preferences.getLong("count.copied.r2", 0) == 1);

        assertEquals("sendMessage account=0 dialog=300 messages=[56] without author notify=true",
                sent().get(0).msg);
        assertEquals(1, preferences.getLong("count.copy_queued.r2", 0));
    }

    @Test
    public void theSwitchJoinsTheCoordinatorTheKeepAliveServiceAndTelegramsConnection() throws Exception {
        // Only the rules are saved and the switch is left off, so the hooks start disabled and
        // setAutomationEnabled does the turning on.
        new SharedPreferencesForwardingRuleStore(app).saveRules(Collections.singletonList(
                SharedPreferencesForwardingRuleStoreTest.rule("r1", ForwardingRule.DeliveryMode.FORWARD, 200L)));
        MorpheForwardingHooks.onApplicationCreate(app);
        // Telegram's own preferences, whose pushService and pushConnection keys the switch is
        // expected to set and later remove.
        SharedPreferences notifications = app.getSharedPreferences("Notifications", Context.MODE_PRIVATE);

        MorpheForwardingHooks.setAutomationEnabled(app, true);
        // Runs work posted to the main looper before the started services are collected.
        ShadowLooper.idleMainLooper();
        List<String> started = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Appending hasExtra gives strings like "<class>true", so one entry records both which
            // service started and whether it was asked for the foreground.
            started.add(intent.getComponent().getClassName()
                    + intent.hasExtra(MorpheTelegramKeepAliveTest.IN_FRONT));
        }
        MorpheForwardingHooks.onIncomingMessage(0, message(100L, 1, "sale"));
        await(() -> preferences.getLong("count.forwarded.r1", 0) == 1);

        assertTrue(notifications.getBoolean("pushService", false));
        assertTrue(notifications.getBoolean("pushConnection", false));
        assertTrue(app.getSharedPreferences("morphe_telegram_background_connection", Context.MODE_PRIVATE)
                .getBoolean("enabled_by_morphe", false));
        List<ShadowLog.LogItem> connection = ShadowLog.getLogsForTag("ConnectionsManager");
        assertEquals("setPushConnectionEnabled account=0 enabled=true", connection.get(connection.size() - 1).msg);
        // The keep-alive service is started without the foreground marker, while
        // NotificationsService is started with it.
        assertTrue(started.contains(MorpheForwardingKeepAliveService.class.getName() + false));
        assertTrue(started.contains(NotificationsService.class.getName() + true));

        MorpheForwardingHooks.setAutomationEnabled(app, false);
        // Message 2 arrives after the switch is off and must not produce a send.
        MorpheForwardingHooks.onIncomingMessage(0, message(100L, 2, "sale"));
        List<String> stopped = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        // The pause and the looper drain give any late send time to appear before the count is
        // checked.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        assertFalse(new SharedPreferencesForwardingRuleStore(app).isEnabled());
        // The keys must be removed, not just set to false.
        assertFalse(notifications.contains("pushService") || notifications.contains("pushConnection"));
        assertTrue(stopped.contains(MorpheForwardingKeepAliveService.class.getName()));
        assertTrue(stopped.contains(NotificationsService.class.getName()));
        // Only message 1 from before switching off was sent.
        assertEquals(1, sent().size());
    }
}
