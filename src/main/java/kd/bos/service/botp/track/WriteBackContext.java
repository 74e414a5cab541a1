package kd.bos.service.botp.track;

import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.helper.WRuleCompiler;

public record WriteBackContext(BFTrackerContext trackerContext, LinkItemContext linkItemContext,
        SourceBillInfo sourceBillInfo, Map<Long, WRuleCompiler> rules) {

    public BFTrackerContext getTrackerContext() {
        return trackerContext;
    }

    public LinkItemContext getLinkItemContext() {
        return linkItemContext;
    }

    public BillEntityType getSrcSubMainType() {
        return sourceBillInfo.getSubMainType();
    }

    public Map<Long, WRuleCompiler> getRules() {
        return rules;
    }
}
