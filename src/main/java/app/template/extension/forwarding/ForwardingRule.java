/*
 * Validates and snapshots one rule's settings. The id and name must be non-blank; null collections
 * become empty, null chat ids and blank keywords are dropped, keywords are trimmed, and null modes
 * default to ANY and FORWARD. At least one source and one destination must remain after filtering,
 * or construction throws. The sets and lists are unmodifiable copies, so later changes to the
 * caller's collections never reach the rule, and the getters return them directly.
 */
package app.template.extension.forwarding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

    /**
     * Immutable representation of one user-defined automation. A rule may target
     * several sources and destinations.
     */
    public final class ForwardingRule {
        /**
         * ANY needs at least one include keyword in the text and ALL needs every one. Neither
         * applies when the include list is empty.
         */
        public enum MatchMode {
            ANY,
            ALL
        }

        /**
         * Chooses both the gateway call and the executor lane that ForwardingCoordinator uses.
         */
        public enum DeliveryMode {
            FORWARD,
            COPY
        }

        private final String id;
        private final String name;
        private final boolean enabled;
        private final Set<Long> sourceChatIds;
        private final Set<Long> destinationChatIds;
        private final List<String> includeKeywords;
        private final List<String> excludeKeywords;
        private final MatchMode matchMode;
        private final boolean caseSensitive;
        private final DeliveryMode deliveryMode;
        private final boolean showSenderName;

        public ForwardingRule(
                final String id,
                final String name,
                final boolean enabled,
                final Set<Long> sourceChatIds,
                final Set<Long> destinationChatIds,
                final List<String> includeKeywords,
                final List<String> excludeKeywords,
                final MatchMode matchMode,
                final boolean caseSensitive,
                final DeliveryMode deliveryMode
        ) {
            // showSenderName defaults to false in this shorter form.
            this(id, name, enabled, sourceChatIds, destinationChatIds,
                    includeKeywords, excludeKeywords, matchMode, caseSensitive,
                    deliveryMode, false);
        }

        public ForwardingRule(
                final String id,
                final String name,
                final boolean enabled,
                final Set<Long> sourceChatIds,
                final Set<Long> destinationChatIds,
                final List<String> includeKeywords,
                final List<String> excludeKeywords,
                final MatchMode matchMode,
                final boolean caseSensitive,
                final DeliveryMode deliveryMode,
                final boolean showSenderName
        ) {
            if (id == null || id.trim().isEmpty()) {
                throw new IllegalArgumentException("Rule id is required");
            }
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalArgumentException("Rule name is required");
            }
            // The id and name are stored untrimmed; only the blank check trims them.
            this.id = id;
            this.name = name;
            this.enabled = enabled;
            this.sourceChatIds = immutableSet(sourceChatIds);
            this.destinationChatIds = immutableSet(destinationChatIds);
            this.includeKeywords = immutableList(includeKeywords);
            this.excludeKeywords = immutableList(excludeKeywords);
            this.matchMode = matchMode == null ? MatchMode.ANY : matchMode;
            this.caseSensitive = caseSensitive;
            this.deliveryMode = deliveryMode == null
                    ? DeliveryMode.FORWARD : deliveryMode;
            this.showSenderName = showSenderName;
            // Checked after filtering, so a source set holding only null, e.g. {null}, is rejected
            // as empty.
            if (this.sourceChatIds.isEmpty()) {
                throw new IllegalArgumentException("At least one source chat is required");
            }
            if (this.destinationChatIds.isEmpty()) {
                throw new IllegalArgumentException("At least one destination chat is required");
            }
        }

    private static Set<Long> immutableSet(final Set<Long> input) {
        if (input == null) {
            return Collections.emptySet();
        }
        // LinkedHashSet keeps the caller's iteration order, which is the order in which
        // destinations are dispatched.
        final LinkedHashSet<Long> snapshot = new LinkedHashSet<>();
        for (final Long value : input) {
            if (value != null) {
                snapshot.add(value);
            }
        }
        return Collections.unmodifiableSet(snapshot);
    }

    private static List<String> immutableList(final List<String> input) {
        if (input == null) {
            return Collections.emptyList();
        }
        final ArrayList<String> snapshot = new ArrayList<>();
        for (final String value : input) {
            // A keyword such as "  sale " is stored as "sale", and an all-space entry is dropped.
            // Duplicate keywords are kept.
            if (value != null && !value.trim().isEmpty()) {
                snapshot.add(value.trim());
            }
        }
        return Collections.unmodifiableList(snapshot);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Set<Long> getSourceChatIds() {
        return sourceChatIds;
    }

    public Set<Long> getDestinationChatIds() {
        return destinationChatIds;
    }

    public List<String> getIncludeKeywords() {
        return includeKeywords;
    }

    public List<String> getExcludeKeywords() {
        return excludeKeywords;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public DeliveryMode getDeliveryMode() {
        return deliveryMode;
    }

    public boolean isShowSenderName() {
        return showSenderName;
    }
}
