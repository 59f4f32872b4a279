/*
 * Abstracts where rules are kept; ForwardingCoordinator calls loadRules for every incoming
 * message.
 */
package app.template.extension.forwarding;

import java.util.List;

    /**
     * Persistence boundary for user-defined forwarding rules.
     */
    public interface ForwardingRuleStore {
        List<ForwardingRule> loadRules();

        void saveRules(List<ForwardingRule> rules);
    }
