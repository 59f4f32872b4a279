/*
 * Robolectric tests for SharedPreferencesForwardingRuleStore over the "morphe_forwarding"
 * preferences. They cover saving and loading every rule field in order, treating a stored rule
 * list it cannot read as empty, keeping the switch, the status and per-rule event counters, and
 * exporting the saved rules as backup JSON. The rule helper here is also used by the hooks and
 * backup tests.
 */
package app.template.extension.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.template.extension.forwarding.ForwardingRule;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesForwardingRuleStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The rule matches source 100 on "sale" but not "spam", using ANY matching. It is not
     * case-sensitive and hides the sender name. The destinations are kept in the given order.
     */
    static ForwardingRule rule(String id, ForwardingRule.DeliveryMode mode, Long... destinations) {
        return new ForwardingRule(id, "Rule " + id, true, new LinkedHashSet<>(Arrays.asList(100L)),
                new LinkedHashSet<>(Arrays.asList(destinations)), Arrays.asList("sale"),
                Arrays.asList("spam"), ForwardingRule.MatchMode.ANY, false, mode, false);
    }

    @Test
    public void savedRulesComeBackInOrderWithEveryField() {
        // Every field differs from the helper's defaults, using a negative source id and
        // destinations out of numeric order, so any dropped field or reordering shows up on load.
        ForwardingRule full = new ForwardingRule("r2", "Second", false,
                new LinkedHashSet<>(Arrays.asList(-5L, 7L)), new LinkedHashSet<>(Arrays.asList(9L, 3L)),
                Arrays.asList("A", "b"), Arrays.asList("x"), ForwardingRule.MatchMode.ALL, true,
                ForwardingRule.DeliveryMode.COPY, true);
        new SharedPreferencesForwardingRuleStore(context)
                .saveRules(Arrays.asList(rule("r1", ForwardingRule.DeliveryMode.FORWARD, 200L), full));

        // Loads through a second store instance.
        List<ForwardingRule> loaded = new SharedPreferencesForwardingRuleStore(context).loadRules();

        assertEquals(2, loaded.size());
        assertEquals("r1", loaded.get(0).getId());
        ForwardingRule back = loaded.get(1);
        assertEquals("r2", back.getId());
        assertEquals("Second", back.getName());
        assertFalse(back.isEnabled());
        // toArray follows iteration order, so [9, 3] coming back shows the set order is kept, not
        // sorted.
        assertEquals(Arrays.asList(-5L, 7L), Arrays.asList(back.getSourceChatIds().toArray()));
        assertEquals(Arrays.asList(9L, 3L), Arrays.asList(back.getDestinationChatIds().toArray()));
        assertEquals(Arrays.asList("A", "b"), back.getIncludeKeywords());
        assertEquals(Arrays.asList("x"), back.getExcludeKeywords());
        assertEquals(ForwardingRule.MatchMode.ALL, back.getMatchMode());
        assertTrue(back.isCaseSensitive());
        assertEquals(ForwardingRule.DeliveryMode.COPY, back.getDeliveryMode());
        assertTrue(back.isShowSenderName());
    }

    @Test
    public void unreadableRulesLoadAsNone() {
        // An entry holding only an id does not count as a readable rule, and the whole list loads
        // empty rather than partly.
        context.getSharedPreferences("morphe_forwarding", Context.MODE_PRIVATE)
                .edit().putString("rules", "[{\"id\":\"r1\"}]").commit();
        assertTrue(new SharedPreferencesForwardingRuleStore(context).loadRules().isEmpty());
    }

    @Test
    public void switchStatusAndCountersAreKept() {
        SharedPreferencesForwardingRuleStore store = new SharedPreferencesForwardingRuleStore(context);
        // The switch is off by default.
        assertFalse(store.isEnabled());
        store.setEnabled(true);
        store.setRuntimeStatus("running");
        store.recordAutomation("r1");
        store.recordAutomation("r1");
        store.recordQueueFailure("r1");
        store.recordForwardQueued("r1");
        store.recordCopyQueued("r1");
        store.recordForwarded("r1");
        store.recordCopied("r1");
        store.recordCopySkipped("r2");

        assertTrue(new SharedPreferencesForwardingRuleStore(context).isEnabled());
        SharedPreferences preferences =
                context.getSharedPreferences("morphe_forwarding", Context.MODE_PRIVATE);
        assertEquals("running", preferences.getString("runtime_status", null));
        assertEquals(2L, preferences.getLong("count.automation.r1", 0));
        // Each record call adds one to "count.<event>.<ruleId>"; two automation calls gave 2
        // above.
        for (String event : new String[] {"queue_failure", "forward_queued", "copy_queued", "forwarded", "copied"}) {
            assertEquals(event, 1L, preferences.getLong("count." + event + ".r1", 0));
        }
        // Counters are kept per rule id, so a skip for r2 leaves r1's copy_skipped counter at 0.
        assertEquals(0L, preferences.getLong("count.copy_skipped.r1", 0));
        assertEquals(1L, preferences.getLong("count.copy_skipped.r2", 0));
    }

    @Test
    public void backupJsonHoldsEverySavedRule() throws Exception {
        SharedPreferencesForwardingRuleStore store = new SharedPreferencesForwardingRuleStore(context);
        store.saveRules(Arrays.asList(rule("r1", ForwardingRule.DeliveryMode.FORWARD, 200L, 300L),
                rule("r2", ForwardingRule.DeliveryMode.COPY, 400L)));

        JSONArray rules = new JSONObject(store.exportBackupJson()).getJSONArray("rules");

        assertEquals(2, rules.length());
        JSONObject first = rules.getJSONObject(0);
        assertEquals("r1", first.getString("id"));
        // Destinations are exported as a JSON number array in saved order.
        assertEquals("[200,300]", first.getJSONArray("destinationChatIds").toString());
        assertEquals("COPY", rules.getJSONObject(1).getString("deliveryMode"));
        // Eleven keys per rule, one for each of the eleven ForwardingRule constructor arguments.
        assertEquals(11, first.length());
    }
}
