/*
 * Checks ForwardingCoordinator against the real SharedPreferences store: which destinations reach
 * the gateway, and which counters and runtime status it writes. The started helper saves a single
 * rule "r1" and starts a coordinator whose two delivery lanes run inline; only the evaluation
 * executor changes between tests. So each onIncomingMessage has finished before the next line
 * runs. RecordingGateway notes each destination and can fail once. MorpheTelegramGateway is used
 * where protected content must be refused before anything is sent.
 */
package app.template.extension.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.template.extension.telegram.MorpheTelegramGateway;
import app.template.extension.telegram.SharedPreferencesForwardingRuleStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ForwardingCoordinatorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferencesForwardingRuleStore store = new SharedPreferencesForwardingRuleStore(context);
    private final SharedPreferences preferences =
            context.getSharedPreferences("morphe_forwarding", Context.MODE_PRIVATE);
    /**
     * Runs each task on the calling thread, so assertions need no waiting.
     */
    private final Executor direct = Runnable::run;

    /** Sends at once; fails the next delivery when asked to. */
    private static final class RecordingGateway implements TelegramMessageGateway {
        /**
         * Destination dialog ids in call order, failed attempts included.
         */
        final List<Long> sent = new ArrayList<>();
        boolean failNext;

        @Override
        public void forward(int account, ForwardingMessage message, long dialogId, boolean notify,
                            ResultCallback callback) {
            sent.add(dialogId);
            if (failNext) {
                failNext = false;
                callback.onFailure(new IllegalStateException());
                return;
            }
            callback.onQueued();
            callback.onSuccess();
        }

        @Override
        public void copy(int account, ForwardingMessage message, long dialogId, boolean notify,
                         ResultCallback callback) {
            // Copies follow the forward path, so sent records both modes alike.
            forward(account, message, dialogId, notify, callback);
        }
    }

    private ForwardingCoordinator started(TelegramMessageGateway gateway, Executor executor,
                                          ForwardingRule.DeliveryMode mode, Long... destinations) {
        // Saving replaces any earlier rule list. Rule r1 takes source 100 and excludes "spam". Its
        // includes are null, so any other text matches. Its null match mode becomes ANY.
        store.saveRules(Collections.singletonList(new ForwardingRule("r1", "Rule", true,
                Collections.singleton(100L), new LinkedHashSet<>(Arrays.asList(destinations)),
                null, Collections.singletonList("spam"), null, false, mode)));
        ForwardingCoordinator coordinator = new ForwardingCoordinator(store, gateway, executor, direct, direct);
        coordinator.start();
        return coordinator;
    }

    private static ForwardingMessage message(String text, boolean protectedContent) {
        return new ForwardingMessage(0, 100L, 7, text, false, false, false, protectedContent, null);
    }

    /**
     * Reads the store's "count.<event>.r1" keys directly.
     */
    private long count(String event) {
        return preferences.getLong("count." + event + ".r1", 0);
    }

    @Test
    public void theSourceChatIsNeverADestinationAndARepeatedUpdateIsSuppressed() {
        RecordingGateway gateway = new RecordingGateway();
        ForwardingCoordinator coordinator = started(gateway, direct, ForwardingRule.DeliveryMode.FORWARD, 100L, 200L);

        coordinator.onIncomingMessage(message("hello", false));
        coordinator.onIncomingMessage(message("hello", false));

        assertEquals(Collections.singletonList(200L), gateway.sent);
        assertEquals(2, count("automation"));
        assertEquals(1, count("forwarded"));
    }

    @Test
    public void aFailedDeliveryIsCountedAndReleasedForTheSameUpdate() {
        RecordingGateway gateway = new RecordingGateway();
        gateway.failNext = true;
        ForwardingCoordinator coordinator = started(gateway, direct, ForwardingRule.DeliveryMode.COPY, 200L);

        coordinator.onIncomingMessage(message("hello", false));
        assertEquals("Copy failed for destination 200 (IllegalStateException)",
                preferences.getString("runtime_status", null));
        coordinator.onIncomingMessage(message("hello", false));

        assertEquals(Arrays.asList(200L, 200L), gateway.sent);
        assertEquals(1, count("queue_failure"));
        assertEquals(1, count("copied"));
    }

    @Test
    public void protectedMessagesAreSkippedNotSent() {
        started(new MorpheTelegramGateway(), direct, ForwardingRule.DeliveryMode.COPY, 200L)
                .onIncomingMessage(message("secret plans", true));
        assertEquals(1, count("copy_skipped"));

        started(new MorpheTelegramGateway(), direct, ForwardingRule.DeliveryMode.FORWARD, 300L)
                .onIncomingMessage(message("secret plans", true));
        assertEquals(1, count("queue_failure"));
        assertEquals("FORWARD skipped for Rule → 300: message cannot be forwarded (protected content)",
                preferences.getString("runtime_status", null));
        assertTrue(ShadowLog.getLogsForTag("SendMessagesHelper").isEmpty());
    }

    @Test
    public void unmatchedStoppedAndUnqueuedMessagesAreNotSent() {
        RecordingGateway gateway = new RecordingGateway();
        ForwardingCoordinator coordinator = started(gateway, direct, ForwardingRule.DeliveryMode.FORWARD, 200L);

        coordinator.onIncomingMessage(message("spam offer", false));
        assertEquals("Incoming message from 100 did not match an enabled rule",
                preferences.getString("runtime_status", null));
        coordinator.stop();
        coordinator.onIncomingMessage(message("hello", false));

        // Throwing RejectedExecutionException mimics a full evaluation queue, as the hooks'
        // ThreadPoolExecutor throws once its 256 queue slots are taken.
        started(gateway, runnable -> {
            throw new RejectedExecutionException();
        }, ForwardingRule.DeliveryMode.FORWARD, 200L).onIncomingMessage(message("hello", false));

        assertTrue(gateway.sent.isEmpty());
        assertEquals(1, count("automation"));
        assertEquals(1, count("queue_failure"));
        assertEquals("Automation queue is full; incoming event was not queued (RejectedExecutionException)",
                preferences.getString("runtime_status", null));
    }
}
