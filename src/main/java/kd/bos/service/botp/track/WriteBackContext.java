/*
 * Holder with final fields that bundles the tracker context, the link item context, one loaded
 * source bill set and the compiled write-back rules for that source entity. It is passed as a
 * single argument to write-back logic units.
 */
package kd.bos.service.botp.track;

import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.helper.WRuleCompiler;

public class WriteBackContext {

    private final BFTrackerContext trackerContext;
    private final LinkItemContext linkItemContext;
    private final SourceBillInfo sourceBillInfo;
    /**
     * Keyed by rule version id. BFTrackBatchExecuter passes only the rules whose source entity
     * matches sourceBillInfo's main type and whose target entity is the link item's parent entity.
     */
    private final Map<Long, WRuleCompiler> rules;

    public WriteBackContext(BFTrackerContext trackerContext, LinkItemContext linkItemContext,
            SourceBillInfo sourceBillInfo, Map<Long, WRuleCompiler> rules) {
        this.trackerContext = trackerContext;
        this.linkItemContext = linkItemContext;
        this.sourceBillInfo = sourceBillInfo;
        this.rules = rules;
    }

    public BFTrackerContext getTrackerContext() {
        return trackerContext;
    }

    public LinkItemContext getLinkItemContext() {
        return linkItemContext;
    }

    public SourceBillInfo getSourceBillInfo() {
        return sourceBillInfo;
    }

    /**
     * Delegates to sourceBillInfo, so with a null sourceBillInfo this call throws rather than the
     * constructor.
     */
    public BillEntityType getSrcSubMainType() {
        return sourceBillInfo.getSubMainType();
    }

    public Map<Long, WRuleCompiler> getRules() {
        return rules;
    }
}
