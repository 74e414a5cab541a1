/*
 * Collects everything one conversion request produces across its rules: target bills and their
 * extended entities, target bill ids, the bill-to-rule map, draw page settings, optional orgs,
 * attachment panel data and report state. It owns one ConvertReportManager and one logger taken
 * when it is constructed, so both live exactly as long as the manager. Collections are final and
 * filled in place through their getters. Scalar results stay null, or false, until their setters
 * run, except extendedDataEntities, which starts as an empty array.
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.service.botp.convert.log.ConvertLoggerFactory;
import kd.bos.service.botp.convert.report.PushReport;

// 转换结果管理器：一次转换请求中各规则产生的结果
public class ConvertResultManager {
    /**
     * Defaults to false until something sets it.
     */
    private boolean skipNextRule;
    /**
     * The LinkedHashMap returns bills in the order they were added.
     */
    private final Map<Object, String> billUseRuleMap = new LinkedHashMap<>();
    /**
     * The logger is taken from ConvertLoggerFactory once, when the manager is created.
     */
    private final ConvertLogger logger = ConvertLoggerFactory.getLogger();
    /**
     * Ids are kept as strings, without repeats and in insertion order.
     */
    private final Set<String> dataMutexSrcBillIds = new LinkedHashSet<>();
    private final ConvertReportManager reporter = new ConvertReportManager();
    private GetTargetOptionalOrgsResult optionalOrgs;
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();
    /**
     * It starts as an empty array, so a loop run before setExtendedDataEntities sees zero items
     * instead of null.
     */
    private ExtendedDataEntity[] extendedDataEntities = new ExtendedDataEntity[0];
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private String targetBillFormId;
    private String targetBillMobFormId;
    /**
     * This HashMap has no defined iteration order, unlike the LinkedHash collections around it.
     */
    private final Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos = new HashMap<>();
    private String drawFilter;
    private final List<String> drawSelectedEntity = new ArrayList<>();
    private String drawSourceLayout;
    private String mobDrawSourceLayout;
    /**
     * Boxed, so it stays null until it is set.
     */
    private Long srcMainOrgId;
    // 下推报告（报告模块开启时由 PushReport 填写）
    private PushReport.ReportData pushReportData;

    public boolean isSkipNextRule() {
        return skipNextRule;
    }

    public void setSkipNextRule(boolean skipNextRule) {
        this.skipNextRule = skipNextRule;
    }

    public Map<Object, String> getBillUseRuleMap() {
        return billUseRuleMap;
    }

    public ConvertLogger getLogger() {
        return logger;
    }

    public Set<String> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }

    public ConvertReportManager getReporter() {
        return reporter;
    }

    public GetTargetOptionalOrgsResult getOptionalOrgs() {
        return optionalOrgs;
    }

    public void setOptionalOrgs(GetTargetOptionalOrgsResult optionalOrgs) {
        this.optionalOrgs = optionalOrgs;
    }

    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    public ExtendedDataEntity[] getExtendedDataEntities() {
        return extendedDataEntities;
    }

    public void setExtendedDataEntities(ExtendedDataEntity[] extendedDataEntities) {
        this.extendedDataEntities = extendedDataEntities;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public String getTargetBillFormId() {
        return targetBillFormId;
    }

    public void setTargetBillFormId(String targetBillFormId) {
        this.targetBillFormId = targetBillFormId;
    }

    public String getTargetBillMobFormId() {
        return targetBillMobFormId;
    }

    public void setTargetBillMobFormId(String targetBillMobFormId) {
        this.targetBillMobFormId = targetBillMobFormId;
    }

    public Map<Object, Map<String, List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() {
        return billAttachmentPanelInfos;
    }

    public String getDrawFilter() {
        return drawFilter;
    }

    public void setDrawFilter(String drawFilter) {
        this.drawFilter = drawFilter;
    }

    public List<String> getDrawSelectedEntity() {
        return drawSelectedEntity;
    }

    public String getDrawSourceLayout() {
        return drawSourceLayout;
    }

    public void setDrawSourceLayout(String drawSourceLayout) {
        this.drawSourceLayout = drawSourceLayout;
    }

    public String getMobDrawSourceLayout() {
        return mobDrawSourceLayout;
    }

    public void setMobDrawSourceLayout(String mobDrawSourceLayout) {
        this.mobDrawSourceLayout = mobDrawSourceLayout;
    }

    public Long getSrcMainOrgId() {
        return srcMainOrgId;
    }

    public void setSrcMainOrgId(Long srcMainOrgId) {
        this.srcMainOrgId = srcMainOrgId;
    }

    public PushReport.ReportData getPushReportData() {
        return pushReportData;
    }

    public void setPushReportData(PushReport.ReportData pushReportData) {
        this.pushReportData = pushReportData;
    }
}
