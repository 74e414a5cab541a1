// Stand-in for the host platform's conversion rule cache: rules the host registers.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConvertRuleCache {
    private static final Map<String, ConvertRuleElement> RULES = new ConcurrentHashMap<>();

    public static ConvertRuleElement loadRule(String ruleId) { return RULES.get(ruleId); }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (ConvertRuleElement rule : RULES.values()) {
            if (rule.getSourceEntityNumber().equals(sourceEntityNumber) && rule.getTargetEntityNumber().equals(targetEntityNumber)) {
                rules.add(rule);
            }
        }
        return rules;
    }

    public static void register(ConvertRuleElement rule) {
        RULES.put(rule.getId(), rule);
    }

    public static void clear() {
        RULES.clear();
    }
}
