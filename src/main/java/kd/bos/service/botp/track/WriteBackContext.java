package kd.bos.service.botp.track;

import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.helper.WRuleCompiler;

/**
 * 反写逻辑单元的上下文：一批目标行反写到同一源单类型，rules 为其规则（按规则版本 id）
 */
public record WriteBackContext(BFTrackerContext trackerContext, LinkItemContext linkItemContext,
        SourceBillInfo sourceBillInfo, Map<Long, WRuleCompiler> rules) {

    public BFTrackerContext getTrackerContext() {
        return trackerContext;
    }

    public LinkItemContext getLinkItemContext() {
        return linkItemContext;
    }

    public SourceBillInfo getSourceBillInfo() {
        return sourceBillInfo;
    }

    public BillEntityType getSrcSubMainType() {
        return sourceBillInfo.getSubMainType();
    }

    public Map<Long, WRuleCompiler> getRules() {
        return rules;
    }
}
