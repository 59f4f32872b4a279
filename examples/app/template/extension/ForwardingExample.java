/*
 * Does Telegram's part, under Robolectric, and shows the extension at work: saves two rules,
 * switches automation on, starts the extension as the patched app does, hands in incoming
 * messages and prints what Telegram's SendMessagesHelper was asked, the runtime status and the
 * counters. Run it with: mvn -B -q test -Pexample
 */
package app.template.extension;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.template.extension.forwarding.ForwardingRule;
import app.template.extension.telegram.MorpheForwardingHooks;
import app.template.extension.telegram.SharedPreferencesForwardingRuleStore;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class ForwardingExample {
    private static MessageObject incoming(long chat, int id, String text, boolean protectedContent) {
        TLRPC.Message owner = new TLRPC.Message();
        owner.dialog_id = chat;
        owner.id = id;
        owner.message = text;
        owner.noforwards = protectedContent;
        return new MessageObject(owner);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesForwardingRuleStore store = new SharedPreferencesForwardingRuleStore(app);
        store.saveRules(Arrays.asList(
                new ForwardingRule("news", "News to two chats", true,
                        new LinkedHashSet<>(Arrays.asList(-100L)), new LinkedHashSet<>(Arrays.asList(-200L, -300L)),
                        null, Arrays.asList("advert"), ForwardingRule.MatchMode.ANY, false,
                        ForwardingRule.DeliveryMode.FORWARD),
                new ForwardingRule("deals", "Copy deals", true,
                        new LinkedHashSet<>(Arrays.asList(-400L)), new LinkedHashSet<>(Arrays.asList(-500L)),
                        Arrays.asList("sale"), null, ForwardingRule.MatchMode.ANY, false,
                        ForwardingRule.DeliveryMode.COPY, true)));
        store.setEnabled(true);

        MorpheForwardingHooks.onApplicationCreate(app);

        MorpheForwardingHooks.onIncomingMessage(0, incoming(-100L, 1, "Breaking news", false));
        MorpheForwardingHooks.onIncomingMessage(0, incoming(-400L, 2, "Big SALE today", false));
        MorpheForwardingHooks.onIncomingMessage(0, incoming(-100L, 3, "An advert for you", false));
        MorpheForwardingHooks.onIncomingMessage(0, incoming(-400L, 4, "Private sale, protected", true));

        SharedPreferences preferences = app.getSharedPreferences("morphe_forwarding", Context.MODE_PRIVATE);
        for (int i = 0; i < 500 && preferences.getLong("count.forwarded.news", 0)
                + preferences.getLong("count.copied.deals", 0)
                + preferences.getLong("count.copy_skipped.deals", 0) < 4; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();

        System.out.println("SendMessagesHelper was asked:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SendMessagesHelper")) {
            System.out.println("  " + item.msg);
        }
        System.out.println("Runtime status: " + preferences.getString("runtime_status", null));
        System.out.println("Counters:");
        for (Map.Entry<String, ?> entry : new TreeMap<>(preferences.getAll()).entrySet()) {
            if (entry.getKey().startsWith("count.")) {
                System.out.println("  " + entry.getKey() + " = " + entry.getValue());
            }
        }
    }
}
