/*
 * One rule item applied to one target row: the target row, the rule version id, the item's source
 * field as ruleItemId, and two maps of source rows keyed by RowId. Both maps keep insertion order
 * and are returned directly, so callers fill them in place. BFTrackBatchExecuter adds to
 * executeSourceRows only when an amount is nonzero or changed.
 */
package kd.bos.service.botp.track.bizentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class WRule {

    private final WTRow parent;
    private final Long ruleVerId;
    private final String ruleItemId;
    // 待写入的源行及反写量（覆盖时为新值）
    private final Map<RowId, WSRow> executeSourceRows = new LinkedHashMap<>();
    // 写入后源字段的变化量
    private final Map<RowId, WSRow> resultSourceRows = new LinkedHashMap<>();

    public WRule(WTRow parent, Long ruleVerId, String ruleItemId) {
        this.parent = parent;
        this.ruleVerId = ruleVerId;
        this.ruleItemId = ruleItemId;
    }

    public WTRow getParent() {
        return parent;
    }

    public Long getRuleVerId() {
        return ruleVerId;
    }

    public String getRuleItemId() {
        return ruleItemId;
    }

    public Map<RowId, WSRow> getExecuteSourceRows() {
        return executeSourceRows;
    }

    public Map<RowId, WSRow> getResultSourceRows() {
        return resultSourceRows;
    }
}
