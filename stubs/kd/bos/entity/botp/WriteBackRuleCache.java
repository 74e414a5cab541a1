// Stand-in for the host platform's write-back rule cache: rules the host registers.
package kd.bos.entity.botp;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class WriteBackRuleCache {
    private static final Map<String, WriteBackRuleElement> RULES = new ConcurrentHashMap<>();

    public static List<WriteBackRuleElement> loadRules(String targetEntityNumber) {
        return RULES.values().stream().filter(r -> r.getTargetEntityNumber().equals(targetEntityNumber)).collect(Collectors.toList());
    }

    public static void register(WriteBackRuleElement rule) { RULES.put(rule.getId(), rule); }

    public static void clear() { RULES.clear(); }
}
