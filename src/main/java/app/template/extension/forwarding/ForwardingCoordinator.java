/*
 * Filters each incoming message, then on the main executor loads the stored rules and runs each
 * one through ForwardingRuleMatcher. For every destination of a matched rule other than the source
 * chat, it calls dispatch. dispatch builds a per-delivery key and drops repeats using a bounded
 * set of recent keys and a concurrent in-flight set. It then hands a copy or forward to the
 * gateway on the lane chosen by the rule's delivery mode. Gateway callbacks release the in-flight
 * key and, only when the store is a SharedPreferencesForwardingRuleStore, update its counters and
 * runtime status; any other store only supplies rules. start must be called before any message is
 * processed.
 */
package app.template.extension.forwarding;

import android.util.Log;

import app.template.extension.telegram.SharedPreferencesForwardingRuleStore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Routes incoming messages through enabled forwarding rules and hands every
 * matching destination to {@link TelegramMessageGateway} on a background executor.
 */
public final class ForwardingCoordinator {
    private static final String TAG = "MorpheForwarding";
    /**
     * Cap on recentlyDispatched. Once it is exceeded, the oldest keys in insertion order are
     * evicted, so a key that has fallen out of the last 8192 dispatches is no longer suppressed.
     */
    private static final int MAX_RECENT_KEYS = 8192;

    private final ForwardingRuleStore store;
    private final TelegramMessageGateway gateway;
    /**
     * Runs rule evaluation for each incoming message, while forwardExecutor and copyExecutor run
     * the gateway calls according to the rule's delivery mode.
     */
    private final Executor executor;
    private final Executor forwardExecutor;
    private final Executor copyExecutor;
    /**
     * Keys whose gateway call is scheduled but has not yet reported queued, skipped, succeeded or
     * failed. It is backed by a ConcurrentHashMap so callbacks on any thread can remove keys
     * without holding the recentlyDispatched lock.
     */
    private final Set<String> inFlight = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Insertion-ordered record of dispatched keys, used as a FIFO for eviction. LinkedHashSet is
     * not thread-safe, so every access is inside synchronized (recentlyDispatched).
     */
    private final LinkedHashSet<String> recentlyDispatched = new LinkedHashSet<>();
    /**
     * Read on executor threads between steps; volatile makes a stop from another thread visible at
     * the next check.
     */
    private volatile boolean running;

    public ForwardingCoordinator(
            final ForwardingRuleStore store,
            final TelegramMessageGateway gateway,
            final Executor executor
    ) {
        // All three roles share one executor, so rule evaluation, copies and forwards queue behind
        // one another.
        this(store, gateway, executor, executor, executor);
    }

    /**
     * Separate executors let COPY and FORWARD deliveries run on their own lanes.
     */
    public ForwardingCoordinator(
            final ForwardingRuleStore store,
            final TelegramMessageGateway gateway,
            final Executor executor,
            final Executor forwardExecutor,
            final Executor copyExecutor
    ) {
        // Every dependency is dereferenced later without further checks, so a missing one fails
        // here instead of on a worker thread.
        if (store == null || gateway == null || executor == null
                || forwardExecutor == null || copyExecutor == null) {
            throw new IllegalArgumentException("Dependencies are required");
        }
        this.store = store;
        this.gateway = gateway;
        this.executor = executor;
        this.forwardExecutor = forwardExecutor;
        this.copyExecutor = copyExecutor;
    }

    /**
     * Until this is called, onIncomingMessage drops every message.
     */
    public void start() {
        running = true;
    }

    /**
     * Blocks new messages and makes running evaluations return at their next running check.
     * Deliveries already handed to a lane still run.
     */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void onIncomingMessage(final ForwardingMessage message) {
        // Outgoing, secret-chat and service messages are dropped before any work is queued;
        // ForwardingRuleMatcher repeats the same check for each rule.
        if (!running || message == null || message.isOutgoing()
                || message.isSecretChat() || message.isServiceMessage()) {
            return;
        }
        try {
            // Rule loading and matching run off the caller's thread. If execute throws, for
            // example when a bounded executor rejects the task, the outer catch does the
            // accounting instead.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked again because stop may have been called between queuing this task
                    // and its start.
                    if (!running) {
                        return;
                    }
                    final List<ForwardingRule> rules;
                    try {
                        // Rules are loaded fresh for every message, so changes saved to the store
                        // apply from the next message on.
                        rules = store.loadRules();
                    } catch (final Throwable error) {
                        reportFailure(null, "Could not load forwarding rules", error);
                        return;
                    }
                    if (rules == null) {
                        reportFailure(null, "Rule store returned no rule list", null);
                        return;
                    }
                    Log.i(TAG, "RULE evaluation"
                            + " account=" + message.getAccountId()
                            + " source=" + message.getSourceChatId()
                            + " message=" + message.getMessageId()
                            + " loadedRules=" + rules.size());
                    boolean matchedAnyRule = false;
                    for (final ForwardingRule rule : rules) {
                        // Checked per rule so a stop takes effect partway through a long rule
                        // list.
                        if (!running) {
                            return;
                        }
                        if (rule == null) {
                            reportFailure(null, "Rule store contains a null rule; that entry was ignored", null);
                            Log.e(TAG, "RULE invalid null rule entry"
                                    + " account=" + message.getAccountId()
                                    + " source=" + message.getSourceChatId()
                                    + " message=" + message.getMessageId());
                            continue;
                        }
                        // Each rule has its own try, so an exception from one rule is counted
                        // against that rule and the loop continues with later rules.
                        try {
                            Log.i(TAG, "RULE candidate"
                                    + " id=" + rule.getId()
                                    + " enabled=" + rule.isEnabled()
                                    + " configuredSources=" + rule.getSourceChatIds()
                                    + " includeCount=" + rule.getIncludeKeywords().size()
                                    + " excludeCount=" + rule.getExcludeKeywords().size());

                            if (!ForwardingRuleMatcher.matches(rule, message)) {
                                continue;
                            }
                            // Set as soon as the matcher agrees, even if the rule then yields no
                            // delivery, so such a message never also gets the no-match status.
                            matchedAnyRule = true;
                            Log.i(TAG, "RULE matched"
                                    + " account=" + message.getAccountId()
                                    + " source=" + message.getSourceChatId()
                                    + " message=" + message.getMessageId()
                                    + " rule=" + rule.getId()
                                    + " mode=" + rule.getDeliveryMode()
                                    + " destinations="
                                    + (rule.getDestinationChatIds() == null
                                    ? "null" : rule.getDestinationChatIds().size()));
                            setRuntimeStatus("Incoming message matched rule: " + rule.getName());
                            // Counted at match time, before any delivery is attempted, so this
                            // count includes matches whose deliveries later fail or are skipped.
                            if (store instanceof SharedPreferencesForwardingRuleStore) {
                                try {
                                    ((SharedPreferencesForwardingRuleStore) store)
                                            .recordAutomation(rule.getId());
                                } catch (final Throwable automationError) {
                                    Log.w(TAG, "RULE automation counter update failed rule="
                                            + rule.getId(), automationError);
                                }
                            }

                            final Set<Long> destinations = rule.getDestinationChatIds();
                            // The ForwardingRule constructor already rejects an empty destination
                            // set; here the case is recorded as a failure against the rule and the
                            // rule is skipped.
                            if (destinations == null || destinations.isEmpty()) {
                                reportFailure(rule.getId(), "Matched rule has no configured destination chats", null);
                                Log.e(TAG, "RULE matched without destinations"
                                        + " rule=" + rule.getId()
                                        + " message=" + message.getMessageId());
                                continue;
                            }
                            for (final Long destinationBoxed : destinations) {
                                if (!running) {
                                    return;
                                }
                                final long destinationChatId;
                                if (destinationBoxed == null) {
                                    reportFailure(rule.getId(), "Matched rule contains a null destination", null);
                                    Log.e(TAG, "RULE null destination"
                                            + " rule=" + rule.getId()
                                            + " message=" + message.getMessageId());
                                    continue;
                                } else if (destinationBoxed.longValue() == message.getSourceChatId()) {
                                    Log.w(TAG, "RULE destination equals source; explicit self-target skipped"
                                            + " rule=" + rule.getId()
                                            + " destination=" + destinationBoxed
                                            + " message=" + message.getMessageId());
                                    continue;
                                } else {
                                    destinationChatId = destinationBoxed;
                                }
                                // A scheduling error for one destination is recorded, and the loop
                                // goes on with the remaining destinations of the same rule.
                                try {
                                    dispatch(rule, message, destinationChatId);
                                } catch (final Throwable destinationError) {
                                    reportFailure(rule.getId(), "Could not schedule delivery for destination "
                                            + destinationChatId, destinationError);
                                    Log.e(TAG, "RULE destination scheduling failed"
                                            + " rule=" + rule.getId()
                                            + " destination=" + destinationChatId,
                                            destinationError);
                                }
                            }
                        } catch (final Throwable error) {
                            reportFailure(rule.getId(), "Rule evaluation/dispatch failed", error);
                            Log.e(TAG, "RULE processing failed; continuing with later rules"
                                    + " id=" + rule.getId()
                                    + " message=" + message.getMessageId(), error);
                        }
                    }
                    // getText is never null, because the ForwardingMessage constructor replaces
                    // null text with an empty string.
                    if (!matchedAnyRule) {
                        Log.i(TAG, "RULE no-match"
                                + " account=" + message.getAccountId()
                                + " source=" + message.getSourceChatId()
                                + " message=" + message.getMessageId()
                                + " captionChars=" + message.getText().length());
                        setRuntimeStatus("Incoming message from "
                                + message.getSourceChatId() + " did not match an enabled rule");
                    }
                }
            });
        } catch (final RuntimeException queueFull) {
            // Runs when the evaluation task could not be queued. Rules are matched synchronously
            // on the caller's thread, only to count an automation and a queue failure for each
            // matching rule; nothing is delivered. This happens only for a
            // SharedPreferencesForwardingRuleStore.
            try {
                final List<ForwardingRule> fallbackRules = store.loadRules();
                if (fallbackRules != null && store instanceof SharedPreferencesForwardingRuleStore) {
                    final SharedPreferencesForwardingRuleStore fallbackStore =
                            (SharedPreferencesForwardingRuleStore) store;
                    for (final ForwardingRule queuedRule : fallbackRules) {
                        if (queuedRule == null) {
                            continue;
                        }
                        try {
                            if (ForwardingRuleMatcher.matches(queuedRule, message)) {
                                fallbackStore.recordAutomation(queuedRule.getId());
                                fallbackStore.recordQueueFailure(queuedRule.getId());
                            }
                        } catch (final Throwable ignored) {
                            // Keep accounting best-effort.
                        }
                    }
                }
            } catch (final Throwable ignored) {
                // Failure accounting is best-effort.
            }
            // Passed a null rule id, so this general status does not add another queue failure on
            // top of the per-rule counts above.
            reportFailure(null, "Automation queue is full; incoming event was not queued", queueFull);
        }
    }

    /**
     * Does nothing unless the store is a SharedPreferencesForwardingRuleStore.
     */
    private void setRuntimeStatus(final String status) {
        if (store instanceof SharedPreferencesForwardingRuleStore) {
            try {
                ((SharedPreferencesForwardingRuleStore) store).setRuntimeStatus(status);
            } catch (final Throwable ignored) {
                // Runtime status is observational and must never affect delivery.
            }
        }
    }

    /**
     * Increments the queue-failure count for ruleId when it is non-null, then sets the runtime
     * status. When an exception is given, its simple class name is appended, e.g. "Copy failed for
     * destination 200 (IOException)". Both writes apply only to a
     * SharedPreferencesForwardingRuleStore, and each write swallows its own errors.
     */
    private void reportFailure(final String ruleId, final String message, final Throwable error) {
        final String status = error == null
                ? message : message + " (" + error.getClass().getSimpleName() + ")";
        if (store instanceof SharedPreferencesForwardingRuleStore) {
            final SharedPreferencesForwardingRuleStore preferenceStore =
                    (SharedPreferencesForwardingRuleStore) store;
            if (ruleId != null) {
                try {
                    preferenceStore.recordQueueFailure(ruleId);
                } catch (final Throwable ignored) {
                    // Failure counters are best-effort.
                }
            }
            try {
                preferenceStore.setRuntimeStatus(status);
            } catch (final Throwable ignored) {
                // Runtime status is best-effort.
            }
        }
    }

    /**
     * Schedules one delivery of the message to destinationChatId under the rule, unless the same
     * delivery was recently dispatched or is still in flight. Outcomes are reported only through
     * the callback built here.
     */
    private void dispatch(
            final ForwardingRule rule,
            final ForwardingMessage message,
            final long destinationChatId
    ) {
        // Account 1, rule "r1", source 100, message 55 and destination 200 give "1:r1:100:55:200".
        // The same message sent to two destinations, or matched by two rules, gets distinct keys.
        final String key = message.getAccountId() + ":" + rule.getId() + ":"
                + message.getSourceChatId() + ":" + message.getMessageId() + ":" + destinationChatId;
        // Both checks and the insertion run under one lock, so two threads handling the same
        // update cannot both pass the checks.
        synchronized (recentlyDispatched) {
            if (recentlyDispatched.contains(key)) {
                Log.i(TAG, "DELIVERY duplicate update suppressed"
                        + " account=" + message.getAccountId()
                        + " rule=" + rule.getId()
                        + " message=" + message.getMessageId()
                        + " destination=" + destinationChatId);
                return;
            }
            if (!inFlight.add(key)) {
                Log.i(TAG, "DELIVERY already in flight"
                        + " account=" + message.getAccountId()
                        + " rule=" + rule.getId()
                        + " message=" + message.getMessageId()
                        + " destination=" + destinationChatId);
                return;
            }
            // Evicts in insertion order. The set grows by at most one per call, so the loop
            // normally removes a single key.
            recentlyDispatched.add(key);
            while (recentlyDispatched.size() > MAX_RECENT_KEYS) {
                final String oldest = recentlyDispatched.iterator().next();
                recentlyDispatched.remove(oldest);
            }
        }
        // resolved guards onQueued and completed guards the three terminal callbacks, so each side
        // acts at most once even if the gateway calls back repeatedly. onQueued and one terminal
        // callback can both run for the same delivery.
        final AtomicBoolean resolved = new AtomicBoolean(false);
        final AtomicBoolean completed = new AtomicBoolean(false);
        final TelegramMessageGateway.ResultCallback callback =
                new TelegramMessageGateway.ResultCallback() {
            @Override
            public void onQueued() {
                if (!resolved.compareAndSet(false, true)) {
                    return;
                }
                // Queued counters and status text are kept separate for COPY and FORWARD.
                if (rule.getDeliveryMode() == ForwardingRule.DeliveryMode.COPY) {
                    if (store instanceof SharedPreferencesForwardingRuleStore) {
                        try {
                            ((SharedPreferencesForwardingRuleStore) store)
                                    .recordCopyQueued(rule.getId());
                        } catch (final Throwable ignored) {
                            // Diagnostics must not affect message delivery.
                        }
                    }
                    setRuntimeStatus("COPY queued for " + rule.getName()
                            + " → " + destinationChatId);
                } else {
                    if (store instanceof SharedPreferencesForwardingRuleStore) {
                        try {
                            ((SharedPreferencesForwardingRuleStore) store)
                                    .recordForwardQueued(rule.getId());
                        } catch (final Throwable ignored) {
                            // Diagnostics must not affect message delivery.
                        }
                    }
                    setRuntimeStatus("FORWARD queued for " + rule.getName()
                            + " → " + destinationChatId);
                }
                // The key leaves inFlight once the delivery is queued but stays in
                // recentlyDispatched, so a repeat of the same update is still suppressed.
                inFlight.remove(key);
            }

            @Override
            public void onSkipped(final String reason) {
                if (!completed.compareAndSet(false, true)) {
                    return;
                }
                // A skip leaves the key in recentlyDispatched, so the same update is not retried
                // for this destination.
                inFlight.remove(key);
                final String label = rule.getDeliveryMode() == ForwardingRule.DeliveryMode.COPY
                        ? "COPY" : "FORWARD";
                // COPY skips get their own counter, while FORWARD skips go through reportFailure
                // and so raise the queue-failure count.
                if (rule.getDeliveryMode() == ForwardingRule.DeliveryMode.COPY) {
                    if (store instanceof SharedPreferencesForwardingRuleStore) {
                        try {
                            ((SharedPreferencesForwardingRuleStore) store)
                                    .recordCopySkipped(rule.getId());
                        } catch (final Throwable ignored) {
                            // Diagnostics are best-effort.
                        }
                    }
                } else {
                    // Forward skips are counted as failures.
                    reportFailure(rule.getId(), "Forward skipped for destination "
                            + destinationChatId + ": " + reason, null);
                }
                Log.w(TAG, label + " skipped"
                        + " rule=" + rule.getId()
                        + " destination=" + destinationChatId
                        + " message=" + message.getMessageId()
                        + " reason=" + reason);
                setRuntimeStatus(label + " skipped for " + rule.getName()
                        + " → " + destinationChatId + ": " + reason);
            }

            @Override
            public void onSuccess() {
                if (!completed.compareAndSet(false, true)) {
                    return;
                }
                inFlight.remove(key);
                if (store instanceof SharedPreferencesForwardingRuleStore) {
                    try {
                        final SharedPreferencesForwardingRuleStore preferenceStore =
                                (SharedPreferencesForwardingRuleStore) store;
                        if (rule.getDeliveryMode() == ForwardingRule.DeliveryMode.COPY) {
                            preferenceStore.recordCopied(rule.getId());
                        } else {
                            preferenceStore.recordForwarded(rule.getId());
                        }
                    } catch (final Throwable ignored) {
                        // Success counters are best-effort.
                    }
                }
            }

            @Override
            public void onFailure(final Throwable error) {
                if (!completed.compareAndSet(false, true)) {
                    return;
                }
                // Unlike the other outcomes, failure also drops the key from recentlyDispatched,
                // so a later repeat of the same update can be dispatched again.
                inFlight.remove(key);
                synchronized (recentlyDispatched) {
                    recentlyDispatched.remove(key);
                }
                reportFailure(rule.getId(),
                        (rule.getDeliveryMode() == ForwardingRule.DeliveryMode.COPY
                                ? "Copy" : "Forward")
                                + " failed for destination " + destinationChatId,
                        error);
            }
        };
        // Any mode other than COPY, which means FORWARD, uses forwardExecutor.
        final Executor selectedLane = rule.getDeliveryMode()
                == ForwardingRule.DeliveryMode.COPY ? copyExecutor : forwardExecutor;
        try {
            selectedLane.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rule.getDeliveryMode() == ForwardingRule.DeliveryMode.COPY) {
                        gateway.copy(
                                message.getAccountId(),
                                message,
                                destinationChatId,
                                rule.isShowSenderName(),
                                callback
                        );
                    } else {
                        gateway.forward(
                                message.getAccountId(),
                                message,
                                destinationChatId,
                                rule.isShowSenderName(),
                                callback
                        );
                    }
                } catch (final Throwable error) {
                    // Exceptions thrown by the gateway call itself take the same path as a
                    // reported failure, releasing the key. If the gateway had already reported an
                    // outcome, completed makes this a no-op.
                    callback.onFailure(error);
                }
            }
        });
        } catch (final RuntimeException scheduleError) {
            // A rejected lane runs onFailure on the evaluation thread and releases the key, so the
            // exception never reaches the rule loop's catch.
            callback.onFailure(scheduleError);
        }
    }
}
