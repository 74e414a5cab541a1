// Stand-in for the host platform's conversion result: success, message, bill reports and target bills.
package kd.bos.entity.botp.runtime;

import java.util.*;
import java.util.function.BiConsumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;

public class ConvertOperationResult {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private Date startTime;
    private Date finishedTime;
    private boolean success = true;
    private String message;
    private Map<Object, String> billUseRuleMap = new HashMap<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<String> cachePageIds = new ArrayList<>();
    private final Set<String> dataMutexSrcBillIds = new LinkedHashSet<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();
    private final Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos = new HashMap<>();
    private String targetBillFormId;
    private String targetMobFormId;

    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public void setSourceEntityNumber(String sourceEntityNumber) { this.sourceEntityNumber = sourceEntityNumber; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public void setTargetEntityNumber(String targetEntityNumber) { this.targetEntityNumber = targetEntityNumber; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getFinishedTime() { return finishedTime; }
    public void setFinishedTime(Date finishedTime) { this.finishedTime = finishedTime; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Map<Object, String> getBillUseRuleMap() { return billUseRuleMap; }
    public void setBillUseRuleMap(Map<Object, String> billUseRuleMap) { this.billUseRuleMap = billUseRuleMap; }
    public Set<Object> getTargetBillIds() { return targetBillIds; }
    public List<String> getCachePageIds() { return cachePageIds; }
    public Set<String> getDataMutexSrcBillIds() { return dataMutexSrcBillIds; }
    public List<SourceBillReport> getBillReports() { return billReports; }

    public void addTargetDataObjects(BiConsumer<Object[], IDataEntityType> refLoader, BillEntityType targetType, List<DynamicObject> objs) {
        refLoader.accept(objs.toArray(), targetType);
        for (DynamicObject obj : objs) {
            targetDataObjects.add(obj);
            cachePageIds.add(String.valueOf(obj.getPkValue()));
        }
    }

    public List<DynamicObject> getTargetDataObjects() { return targetDataObjects; }
    public Map<Object, Map<String, List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() { return billAttachmentPanelInfos; }
    public String getTargetBillFormId() { return targetBillFormId; }
    public void setTargetBillFormId(String targetBillFormId) { this.targetBillFormId = targetBillFormId; }
    public String getTargetMobFormId() { return targetMobFormId; }
    public void setTargetMobFormId(String targetMobFormId) { this.targetMobFormId = targetMobFormId; }
}
