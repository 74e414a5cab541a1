/*
 * Holds the state of one conversion request that every rule's run shares, and per-rule contexts
 * reach it through SingleRuleContext.getContext. The caller's args, the two resolved bill types,
 * the task id and the flags are replaced through setters. The rule list and the operate option are
 * final and are changed in place.
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;

// 单据转换上下文：一次转换请求共用的参数、源/目标单类型与候选规则
public class ConvertContext {
    /**
     * ConvertLogger casts this to PushArgs or otherwise DrawArgs when it writes history, so it
     * must be one of those two types by then.
     */
    private AbstractConvertServiceArgs inputArgs;
    private BillEntityType sourceMainType;
    private BillEntityType targetMainType;
    /**
     * Defaults to 0 and is written to the FTASKID column of the convert log.
     */
    private long taskId;
    private boolean baseDataCtrl;
    private boolean paramCheckBaseDataCtrl;
    /**
     * Starts as an empty list rather than null, but the setter can replace it with any list.
     */
    private List<Long> targetCreateOrgList = new ArrayList<>();
    /**
     * Final and filled in place by callers; CRComparator can order it by priority and then by id.
     */
    private final List<ConvertRuleElement> rules = new ArrayList<>();
    /**
     * Created once per context, so every getOption call returns the same option object.
     */
    private final OperateOption option = OperateOption.create();
    /**
     * ConvertLogger calls name() on this value, so it must be set before completeConvertHistory
     * runs.
     */
    private ConvertOpType convertOpType;
    private boolean createReport;

    public AbstractConvertServiceArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(AbstractConvertServiceArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public void setSourceMainType(BillEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    public void setTargetMainType(BillEntityType targetMainType) {
        this.targetMainType = targetMainType;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public boolean isBaseDataCtrl() {
        return baseDataCtrl;
    }

    public void setBaseDataCtrl(boolean baseDataCtrl) {
        this.baseDataCtrl = baseDataCtrl;
    }

    public boolean isParamCheckBaseDataCtrl() {
        return paramCheckBaseDataCtrl;
    }

    public void setParamCheckBaseDataCtrl(boolean paramCheckBaseDataCtrl) {
        this.paramCheckBaseDataCtrl = paramCheckBaseDataCtrl;
    }

    public List<Long> getTargetCreateOrgList() {
        return targetCreateOrgList;
    }

    public void setTargetCreateOrgList(List<Long> targetCreateOrgList) {
        this.targetCreateOrgList = targetCreateOrgList;
    }

    public List<ConvertRuleElement> getRules() {
        return rules;
    }

    public OperateOption getOption() {
        return option;
    }

    public ConvertOpType getConvertOpType() {
        return convertOpType;
    }

    public void setConvertOpType(ConvertOpType convertOpType) {
        this.convertOpType = convertOpType;
    }

    public boolean isCreateReport() {
        return createReport;
    }

    public void setCreateReport(boolean createReport) {
        this.createReport = createReport;
    }
}
