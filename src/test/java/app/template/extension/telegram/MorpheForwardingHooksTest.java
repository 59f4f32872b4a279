package app.template.extension.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.template.extension.forwarding.ForwardingRule;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class MorpheForwardingHooksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences =
            app.getSharedPreferences("morphe_forwarding", Context.MODE_PRIVATE);

    static MessageObject message(long dialogId, int id, String text) {
        TLRPC.Message owner = new TLRPC.Message();
        owner.dialog_id = dialogId;
        owner.id = id;
        owner.message = text;
        return new MessageObject(owner);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<ShadowLog.LogItem> sent() {
        return ShadowLog.getLogsForTag("SendMessagesHelper");
    }

    private void startWith(ForwardingRule rule) {
        SharedPreferencesForwardingRuleStore store = new SharedPreferencesForwardingRuleStore(app);
        store.saveRules(Collections.singletonList(rule));
        store.setEnabled(true);
        MorpheForwardingHooks.onApplicationCreate(app);
    }

    @Test
    public void aMatchingMessageIsForwardedWithItsAuthor() throws Exception {
        startWith(SharedPreferencesForwardingRuleStoreTest.rule("r1", ForwardingRule.DeliveryMode.FORWARD, 200L));

        MorpheForwardingHooks.onIncomingMessage(1, message(100L, 55, "big sale"));
        await(() -> preferences.getLong("count.forwarded.r1", 0) == 1);

        assertEquals(1, sent().size());
        assertEquals("sendMessage account=1 dialog=200 messages=[55] with author notify=false",
                sent().get(0).msg);
        assertEquals(1, preferences.getLong("count.automation.r1", 0));
        assertEquals(1, preferences.getLong("count.forward_queued.r1", 0));
        assertEquals("FORWARD queued for Rule r1 → 200", preferences.getString("runtime_status", null));
    }

    @Test
    public void aMatchingMessageIsCopiedWithoutItsAuthor() throws Exception {
        startWith(SharedPreferencesForwardingRuleStoreTest.rule("r2", ForwardingRule.DeliveryMode.COPY, 300L));

        MorpheForwardingHooks.onIncomingMessage(0, message(100L, 56, "SALE now"));
        await(() -> preferences.getLong("count.copied.r2", 0) == 1);

        assertEquals("sendMessage account=0 dialog=300 messages=[56] without author notify=false",
                sent().get(0).msg);
        assertEquals(1, preferences.getLong("count.copy_queued.r2", 0));
    }
}
