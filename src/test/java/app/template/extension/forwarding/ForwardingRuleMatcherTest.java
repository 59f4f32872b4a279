/*
 * Unit tests, without Android, for ForwardingRule's constructor checks and defaults and for
 * ForwardingRuleMatcher.matches. Rules come from the rule helper with source 100 and destination
 * 200. Messages use the seven-argument ForwardingMessage constructor, whose last three flags mark
 * outgoing, secret-chat and service messages.
 */
package app.template.extension.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ForwardingRuleMatcherTest {
    private static final Set<Long> SOURCES = new HashSet<>(Arrays.asList(100L));
    private static final Set<Long> DESTINATIONS = new HashSet<>(Arrays.asList(200L));

    /**
     * Passes the match mode and case flag through with delivery FORWARD. It uses the ten-argument
     * constructor, so showSenderName takes its default.
     */
    private static ForwardingRule rule(List<String> includes, List<String> excludes,
                                       ForwardingRule.MatchMode mode, boolean caseSensitive) {
        return new ForwardingRule("r1", "Rule", true, SOURCES, DESTINATIONS, includes, excludes,
                mode, caseSensitive, ForwardingRule.DeliveryMode.FORWARD);
    }

    private static ForwardingMessage message(long source, String text) {
        return new ForwardingMessage(0, source, 1, text, false, false, false);
    }

    @Test
    public void ruleValidationRejectsBlankIdsAndEmptyChatsAndCleansKeywords() {
        assertThrows(IllegalArgumentException.class, () -> new ForwardingRule(" ", "n", true,
                SOURCES, DESTINATIONS, null, null, null, false, null));
        assertThrows(IllegalArgumentException.class, () -> new ForwardingRule("id", "", true,
                SOURCES, DESTINATIONS, null, null, null, false, null));
        assertThrows(IllegalArgumentException.class, () -> new ForwardingRule("id", "n", true,
                Collections.singleton(null), DESTINATIONS, null, null, null, false, null));
        assertThrows(IllegalArgumentException.class, () -> new ForwardingRule("id", "n", true,
                SOURCES, null, null, null, null, false, null));

        ForwardingRule rule = new ForwardingRule("id", "n", true, SOURCES, DESTINATIONS,
                Arrays.asList("  sale ", "   ", null), null, null, false, null);
        assertEquals(Arrays.asList("sale"), rule.getIncludeKeywords());
        assertEquals(ForwardingRule.MatchMode.ANY, rule.getMatchMode());
        assertEquals(ForwardingRule.DeliveryMode.FORWARD, rule.getDeliveryMode());
        assertFalse(rule.isShowSenderName());
    }

    @Test
    public void onlyEnabledRulesForTheirSourcesMatchIncomingOrdinaryMessages() {
        ForwardingRule any = rule(null, null, null, false);
        assertTrue(ForwardingRuleMatcher.matches(any, message(100L, "anything")));
        assertFalse(ForwardingRuleMatcher.matches(any, message(101L, "anything")));
        assertFalse(ForwardingRuleMatcher.matches(new ForwardingRule("r", "n", false, SOURCES,
                DESTINATIONS, null, null, null, false, null), message(100L, "anything")));
        assertFalse(ForwardingRuleMatcher.matches(any,
                new ForwardingMessage(0, 100L, 1, "x", true, false, false)));
        assertFalse(ForwardingRuleMatcher.matches(any,
                new ForwardingMessage(0, 100L, 1, "x", false, true, false)));
        assertFalse(ForwardingRuleMatcher.matches(any,
                new ForwardingMessage(0, 100L, 1, "x", false, false, true)));
    }

    @Test
    public void excludesWinAndIncludesFollowTheMatchMode() {
        ForwardingRule anyRule = rule(Arrays.asList("sale", "deal"), Arrays.asList("spam"),
                ForwardingRule.MatchMode.ANY, false);
        assertTrue(ForwardingRuleMatcher.matches(anyRule, message(100L, "Big DEAL today")));
        assertFalse(ForwardingRuleMatcher.matches(anyRule, message(100L, "sale spam")));
        assertFalse(ForwardingRuleMatcher.matches(anyRule, message(100L, "nothing here")));

        ForwardingRule allRule = rule(Arrays.asList("sale", "deal"), null,
                ForwardingRule.MatchMode.ALL, false);
        assertTrue(ForwardingRuleMatcher.matches(allRule, message(100L, "deal on a sale")));
        assertFalse(ForwardingRuleMatcher.matches(allRule, message(100L, "sale only")));
    }

    @Test
    public void caseSensitiveRulesCompareTheExactCase() {
        ForwardingRule rule = rule(Arrays.asList("Sale"), Arrays.asList("SPAM"),
                ForwardingRule.MatchMode.ANY, true);
        assertTrue(ForwardingRuleMatcher.matches(rule, message(100L, "Sale with spam")));
        assertFalse(ForwardingRuleMatcher.matches(rule, message(100L, "sale")));
    }
}
