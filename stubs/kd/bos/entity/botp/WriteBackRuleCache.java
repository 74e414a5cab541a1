// Stand-in for the host platform's write-back rule cache: rules the host registers.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WriteBackRuleCache {
    private static final Map<String, WriteBackRuleElement> RULES = new ConcurrentHashMap<>();

    public static List<WriteBackRuleElement> loadRules(String targetEntityNumber) {
        List<WriteBackRuleElement> rules = new ArrayList<>();
        for (WriteBackRuleElement rule : RULES.values()) {
            if (rule.getTargetEntityNumber().equals(targetEntityNumber)) {
                rules.add(rule);
            }
        }
        return rules;
    }

    public static void register(WriteBackRuleElement rule) {
        RULES.put(rule.getId(), rule);
    }

    public static void clear() {
        RULES.clear();
    }
}
