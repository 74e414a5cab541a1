/*
 * Base for the conversion steps. Every step shares one ConvertContext and ConvertResultManager for
 * the request. It also holds a SingleRuleContext, which must be set through setRuleContext before
 * action is called, because action reads that context's skip flag. A subclass overrides doAction,
 * and the default does nothing. The helpers do three jobs: build the target data entity set once
 * and cache it on the rule context; load source bills by primary key, preferring bills supplied
 * with the request; and walk target rows recursively to collect the source bill ids recorded for
 * them.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// 转换动作基类：动作列表按规则逐条执行，本规则前面的动作要求跳过时，后续动作不再执行
public abstract class AbstractConvertAction {
    protected ConvertContext context;
    protected ConvertResultManager resultManager;
    protected SingleRuleContext ruleContext;
    protected SingleRuleResultManager ruleResultManager;

    protected AbstractConvertAction(ConvertContext context, ConvertResultManager resultManager) {
        this.context = context;
        this.resultManager = resultManager;
    }

    public void setRuleContext(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    public void setRuleResultManager(SingleRuleResultManager ruleResultManager) {
        this.ruleResultManager = ruleResultManager;
    }

    /**
     * Once any step sets the skip flag on the shared rule context, every later step that shares
     * that context does nothing until the flag is cleared.
     */
    public void action() {
        if (!ruleContext.isSkipNextAction()) {
            doAction();
        }
    }

    protected void doAction() {
    }

    /**
     * This writes to the shared rule context, so the flag affects every step holding the same
     * context, not only this one.
     */
    protected void setSkipNextAction(boolean skipNextAction) {
        ruleContext.setSkipNextAction(skipNextAction);
    }

    public ConvertContext getContext() {
        return context;
    }

    public SingleRuleContext getRuleContext() {
        return ruleContext;
    }

    public ConvertResultManager getResultManager() {
        return resultManager;
    }

    // 目标单数据集：首次取用时按本规则生成的目标单构建，此后沿用，行上的 "ConvertSource" 等附加值随之保留
    protected ExtendedDataEntitySet getTargetExtendedDataEntities() {
        // The cached set is not refreshed when the target bill list changes. Code that changes the
        // list resets it to null so it is rebuilt here, as CreateOrgCheckAction and
        // BigDataPushAction do.
        ExtendedDataEntitySet dataEntitySet = ruleContext.getTargetDataEntitySet();
        if (dataEntitySet == null) {
            dataEntitySet = new ExtendedDataEntitySet();
            dataEntitySet.Parse(ruleContext.getTargetBills().toArray(new DynamicObject[0]), context.getTargetMainType());
            // All entities of the target type are scanned, so header rows and entry rows alike get
            // their recorded source rows attached.
            for (String entityKey : context.getTargetMainType().getAllEntities().keySet()) {
                for (ExtendedDataEntity row : dataEntitySet.FindByEntityKey(entityKey)) {
                    Object sources = ruleContext.getTargetRowSources().get(row.getDataEntity());
                    if (sources != null) {
                        row.setValue("ConvertSource", sources);
                    }
                }
            }
            ruleContext.setTargetDataEntitySet(dataEntitySet);
        }
        return dataEntitySet;
    }

    // 下推请求自带的源单数据（Mock）
    protected List<DynamicObject> getRequestMockBills() {
        // Returns null for any input argument that is not a PushArgs.
        return context.getInputArgs() instanceof PushArgs ? ((PushArgs) context.getInputArgs()).getMockSourceBills() : null;
    }

    // 按内码取源单：优先使用给定的源单数据，其余从数据库加载；按内码字符串索引
    protected Map<String, DynamicObject> loadSourceBills(List<Object> billIds, List<DynamicObject> mockBills) {
        Map<String, DynamicObject> bills = new HashMap<>();
        if (mockBills != null) {
            for (DynamicObject mockBill : mockBills) {
                if (mockBill != null) {
                    bills.put(String.valueOf(mockBill.getPkValue()), mockBill);
                }
            }
        }
        // Ids are compared as strings, so a mock bill with pk 100L covers a requested id "100" and
        // that bill is not loaded again.
        List<Object> loadIds = new ArrayList<>();
        for (Object billId : billIds) {
            if (!bills.containsKey(String.valueOf(billId))) {
                loadIds.add(billId);
            }
        }
        // Keys never collide here, because only ids missing from the map are loaded.
        for (DynamicObject bill : BusinessDataServiceHelper.load(loadIds.toArray(), context.getSourceMainType())) {
            bills.put(String.valueOf(bill.getPkValue()), bill);
        }
        return bills;
    }

    // 目标单行（含下级各行）记录的源单行所属的源单内码，remove 时同时移除这些记录
    protected Set<Object> getSourceBillIds(DynamicObject row, boolean remove) {
        Set<Object> srcBillIds = new LinkedHashSet<>();
        // With remove true, the row's entry in the target-row-source map is dropped. The recursion
        // below does the same for every child row.
        List<DynamicObject> sourceRows = remove ? ruleContext.getTargetRowSources().remove(row) : ruleContext.getTargetRowSources().get(row);
        if (sourceRows != null) {
            for (DynamicObject sourceRow : sourceRows) {
                srcBillIds.add(sourceRow.get(LinkEntityMap.BILL_ID));
            }
        }
        // Every collection property is treated as child rows, so sub-entries at any depth
        // contribute. The LinkedHashSet keeps first-seen order and drops repeated bill ids.
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties().values()) {
            if (prop instanceof DynamicCollectionProperty) {
                for (DynamicObject child : row.getDynamicObjectCollection(prop.getName())) {
                    srcBillIds.addAll(getSourceBillIds(child, remove));
                }
            }
        }
        return srcBillIds;
    }
}
