/*
 * Keeps the forwarding rules, in order and with every field, as a JSON array in the app's
 * SharedPreferences, together with the automation switch, the readable runtime status and one
 * counter per rule and event. Counters are read, added to and written under one lock, so the
 * coordinator's executor threads never lose a count.
 */
package app.template.extension.telegram;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.template.extension.forwarding.ForwardingRule;
import app.template.extension.forwarding.ForwardingRuleStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences-backed {@link ForwardingRuleStore} with the switch, status and counters that
 * the coordinator, the keep-alive code and the backup use.
 */
public final class SharedPreferencesForwardingRuleStore implements ForwardingRuleStore {
    /**
     * Log tag, also used by the hooks when a keep-alive start is refused.
     */
    private static final String TAG = "MorpheForwarding";
    /**
     * File name that the example and the tests also open directly to read counters and status.
     */
    private static final String PREFERENCES = "morphe_forwarding";
    private static final String RULES = "rules";
    /**
     * Read with a default of false, so automation stays off until it is switched on.
     */
    private static final String ENABLED = "automation_enabled";
    private static final String RUNTIME_STATUS = "runtime_status";
    /** Counter keys are "count." + event + "." + rule id. */
    private static final String COUNT = "count.";
    /**
     * The lock is static, so it covers every store instance in the process. The hooks create a
     * fresh instance on each switch, and all instances share one preferences file.
     */
    private static final Object COUNTER_LOCK = new Object();

    private final SharedPreferences preferences;

    public SharedPreferencesForwardingRuleStore(final Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns all the rules or none. A missing key parses as "[]", giving an empty list. A
     * malformed entry, a missing field, an unknown enum name, or a value the ForwardingRule
     * constructor rejects is logged and yields an empty list, not the rules read so far.
     */
    @Override
    public List<ForwardingRule> loadRules() {
        final List<ForwardingRule> rules = new ArrayList<>();
        try {
            final JSONArray array = new JSONArray(preferences.getString(RULES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                rules.add(fromJson(array.getJSONObject(i)));
            }
        } catch (final JSONException | IllegalArgumentException error) {
            Log.e(TAG, "Saved forwarding rules could not be read", error);
            return new ArrayList<>();
        }
        return rules;
    }

    @Override
    public void saveRules(final List<ForwardingRule> rules) {
        // apply() writes to disk asynchronously, but the in-memory values change at once, so a
        // following loadRules already sees the new list.
        preferences.edit().putString(RULES, toJson(rules).toString()).apply();
    }

    public boolean isEnabled() {
        return preferences.getBoolean(ENABLED, false);
    }

    public void setEnabled(final boolean enabled) {
        preferences.edit().putBoolean(ENABLED, enabled).apply();
    }

    /**
     * A single key, so each status replaces the previous one and only the latest is kept.
     */
    public void setRuntimeStatus(final String status) {
        preferences.edit().putString(RUNTIME_STATUS, status).apply();
    }

    /**
     * Each record method bumps one counter. For example, recordCopied("deals") raises
     * "count.copied.deals" from 0 to 1 on its first call.
     */
    public void recordAutomation(final String ruleId) {
        increment("automation", ruleId);
    }

    public void recordQueueFailure(final String ruleId) {
        increment("queue_failure", ruleId);
    }

    public void recordForwardQueued(final String ruleId) {
        increment("forward_queued", ruleId);
    }

    public void recordCopyQueued(final String ruleId) {
        increment("copy_queued", ruleId);
    }

    public void recordForwarded(final String ruleId) {
        increment("forwarded", ruleId);
    }

    public void recordCopied(final String ruleId) {
        increment("copied", ruleId);
    }

    public void recordCopySkipped(final String ruleId) {
        increment("copy_skipped", ruleId);
    }

    /** Returns {"rules": [...]} with every saved rule and every field, as saveRules keeps them. */
    public String exportBackupJson() throws JSONException {
        // Goes through loadRules, so unreadable saved rules export as {"rules": []}. The output is
        // indented by two spaces.
        return new JSONObject().put(RULES, toJson(loadRules())).toString(2);
    }

    /**
     * The read and the write happen under one lock. Otherwise two threads could both read n and
     * both write n + 1, losing a count. A key never written before reads as 0.
     */
    private void increment(final String event, final String ruleId) {
        final String key = COUNT + event + "." + ruleId;
        synchronized (COUNTER_LOCK) {
            preferences.edit().putLong(key, preferences.getLong(key, 0L) + 1L).apply();
        }
    }

    /**
     * These field names must match those that fromJson reads. Chat id sets and keyword lists
     * become JSON arrays in their iteration order.
     */
    private static JSONArray toJson(final List<ForwardingRule> rules) {
        final JSONArray array = new JSONArray();
        for (final ForwardingRule rule : rules) {
            final JSONObject object = new JSONObject();
            try {
                object.put("id", rule.getId())
                        .put("name", rule.getName())
                        .put("enabled", rule.isEnabled())
                        .put("sourceChatIds", new JSONArray(rule.getSourceChatIds()))
                        .put("destinationChatIds", new JSONArray(rule.getDestinationChatIds()))
                        .put("includeKeywords", new JSONArray(rule.getIncludeKeywords()))
                        .put("excludeKeywords", new JSONArray(rule.getExcludeKeywords()))
                        .put("matchMode", rule.getMatchMode().name())
                        .put("caseSensitive", rule.isCaseSensitive())
                        .put("deliveryMode", rule.getDeliveryMode().name())
                        .put("showSenderName", rule.isShowSenderName());
            } catch (final JSONException impossible) {
                // put only throws for non-finite numbers, which a rule never holds.
                throw new IllegalStateException(impossible);
            }
            array.put(object);
        }
        return array;
    }

    /**
     * getString, getBoolean and getJSONArray throw JSONException when a field is absent, so one
     * incomplete rule makes loadRules drop the whole list.
     */
    private static ForwardingRule fromJson(final JSONObject object) throws JSONException {
        return new ForwardingRule(
                object.getString("id"),
                object.getString("name"),
                object.getBoolean("enabled"),
                longs(object.getJSONArray("sourceChatIds")),
                longs(object.getJSONArray("destinationChatIds")),
                strings(object.getJSONArray("includeKeywords")),
                strings(object.getJSONArray("excludeKeywords")),
                ForwardingRule.MatchMode.valueOf(object.getString("matchMode")),
                object.getBoolean("caseSensitive"),
                ForwardingRule.DeliveryMode.valueOf(object.getString("deliveryMode")),
                object.getBoolean("showSenderName"));
    }

    /**
     * The LinkedHashSet keeps the saved order and collapses duplicate chat ids.
     */
    private static Set<Long> longs(final JSONArray array) throws JSONException {
        final Set<Long> values = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getLong(i));
        }
        return values;
    }

    /**
     * Keeps keywords in their saved order, duplicates included. The ForwardingRule constructor
     * does any cleaning.
     */
    private static List<String> strings(final JSONArray array) throws JSONException {
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }
}
