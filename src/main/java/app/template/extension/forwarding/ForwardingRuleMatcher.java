/*
 * Decides whether an enabled rule applies to a message. The source chat must be one of the rule's
 * sources, and outgoing, secret-chat and service messages never match. Any exclude keyword found
 * in the text rejects the message, and the include keywords are then checked according to the
 * rule's match mode. Matching is a plain substring search on trimmed text, lowercased with
 * Locale.ROOT unless the rule is case-sensitive.
 */
package app.template.extension.forwarding;

import java.util.List;
import java.util.Locale;

    /** Stateless rule evaluation used by {@link ForwardingCoordinator}. */
    public final class ForwardingRuleMatcher {
        private ForwardingRuleMatcher() {
        }

        public static boolean matches(
                final ForwardingRule rule,
                final ForwardingMessage message
        ) {
            if (rule == null || message == null || !rule.isEnabled()) {
                return false;
            }
            // The long source id is boxed to a Long, so it compares equal to the Long elements of
            // the set.
            if (!rule.getSourceChatIds().contains(message.getSourceChatId())) {
                return false;
            }
            if (message.isOutgoing() || message.isSecretChat() || message.isServiceMessage()) {
                return false;
            }

            final String text = normalize(message.getText(), rule.isCaseSensitive());
            // Excludes are checked first, so with include "sale" and exclude "spam" the text "sale
            // spam" is rejected.
            for (final String keyword : rule.getExcludeKeywords()) {
                if (contains(text, normalize(keyword, rule.isCaseSensitive()))) {
                    return false;
                }
            }

            final List<String> includes = rule.getIncludeKeywords();
            // With no include keywords, every message that passed the exclude check matches.
            if (includes.isEmpty()) {
                return true;
            }
            if (rule.getMatchMode() == ForwardingRule.MatchMode.ALL) {
                for (final String keyword : includes) {
                    if (!contains(text, normalize(keyword, rule.isCaseSensitive()))) {
                        return false;
                    }
                }
                return true;
            }
            for (final String keyword : includes) {
                if (contains(text, normalize(keyword, rule.isCaseSensitive()))) {
                    return true;
                }
            }
            return false;
        }

        private static String normalize(final String value, final boolean caseSensitive) {
            final String trimmed = value == null ? "" : value.trim();
            return caseSensitive ? trimmed : trimmed.toLowerCase(Locale.ROOT);
        }

        /**
         * An empty needle never matches, so a keyword that normalizes to nothing neither includes
         * nor excludes a message.
         */
        private static boolean contains(final String haystack, final String needle) {
            return !needle.isEmpty() && haystack.contains(needle);
        }
    }
