// Stand-in for the host platform's conversion rule cache: rules the host registers.
package kd.bos.entity.botp;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ConvertRuleCache {
    private static final Map<String, ConvertRuleElement> RULES = new ConcurrentHashMap<>();

    public static ConvertRuleElement loadRule(String ruleId) { return RULES.get(ruleId); }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        return RULES.values().stream().filter(r -> r.getSourceEntityNumber().equals(sourceEntityNumber)
                && r.getTargetEntityNumber().equals(targetEntityNumber)).collect(Collectors.toList());
    }

    public static void register(ConvertRuleElement rule) { RULES.put(rule.getId(), rule); }

    public static void clear() { RULES.clear(); }
}
