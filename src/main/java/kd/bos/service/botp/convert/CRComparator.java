/*
 * Sorts rules in ascending order, so a rule with priority 1 comes before one with priority 2.
 */
package kd.bos.service.botp.convert;

import java.util.Comparator;

import kd.bos.entity.botp.ConvertRuleElement;

// 转换规则按优先级排序，优先级相同按规则内码
class CRComparator implements Comparator<ConvertRuleElement> {
    @Override
    public int compare(ConvertRuleElement o1, ConvertRuleElement o2) {
        int result = Integer.compare(o1.getPriority(), o2.getPriority());
        // Equal priorities fall back to the string order of the ids, so id a comes before id b.
        return result != 0 ? result : o1.getId().compareTo(o2.getId());
    }
}
