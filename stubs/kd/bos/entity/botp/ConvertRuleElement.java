// Stand-in for the host platform's conversion rule: source and target types with their policies.
package kd.bos.entity.botp;

import java.util.*;

public class ConvertRuleElement {
    private final String id;
    private final String name;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private boolean normual = true;
    private boolean visibled = true;
    private boolean autoSave;
    private int priority;
    private final LinkEntityPolicy linkEntityPolicy = new LinkEntityPolicy();
    private final FilterPolicy filterPolicy = new FilterPolicy();
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();
    private final GroupByPolicy groupByPolicy = new GroupByPolicy();
    private final PlugInPolicy plugInPolicy = new PlugInPolicy();
    private final BizRulePolicy bizRulePolicy = new BizRulePolicy();
    private final OptionPolicy optionPolicy = new OptionPolicy();

    public ConvertRuleElement(String id, String name, String sourceEntityNumber, String targetEntityNumber) {
        this.id = id;
        this.name = name;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public boolean isNormual() { return normual; }
    public void setNormual(boolean normual) { this.normual = normual; }
    public boolean isVisibled() { return visibled; }
    public void setVisibled(boolean visibled) { this.visibled = visibled; }
    public boolean isAutoSave() { return autoSave; }
    public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public LinkEntityPolicy getLinkEntityPolicy() { return linkEntityPolicy; }
    public FilterPolicy getFilterPolicy() { return filterPolicy; }
    public FieldMapPolicy getFieldMapPolicy() { return fieldMapPolicy; }
    public GroupByPolicy getGroupByPolicy() { return groupByPolicy; }
    public PlugInPolicy getPlugInPolicy() { return plugInPolicy; }
    public BizRulePolicy getBizRulePolicy() { return bizRulePolicy; }
    public OptionPolicy getOptionPolicy() { return optionPolicy; }

    public static class LinkEntityPolicy {
        private String sourceEntryKey;
        private String targetEntryKey;
        private String sourceLayout;
        private String mobSourceLayout;
        private String targetLayout;
        private String mobTargetLayout;
        private LinkRecordType linkRecordType = LinkRecordType.Link;

        public String getSourceEntryKey() { return sourceEntryKey; }
        public void setSourceEntryKey(String sourceEntryKey) { this.sourceEntryKey = sourceEntryKey; }
        public String getTargetEntryKey() { return targetEntryKey; }
        public void setTargetEntryKey(String targetEntryKey) { this.targetEntryKey = targetEntryKey; }
        public String getSourceLayout() { return sourceLayout; }
        public void setSourceLayout(String sourceLayout) { this.sourceLayout = sourceLayout; }
        public String getMobSourceLayout() { return mobSourceLayout; }
        public void setMobSourceLayout(String mobSourceLayout) { this.mobSourceLayout = mobSourceLayout; }
        public String getTargetLayout() { return targetLayout; }
        public void setTargetLayout(String targetLayout) { this.targetLayout = targetLayout; }
        public String getMobTargetLayout() { return mobTargetLayout; }
        public void setMobTargetLayout(String mobTargetLayout) { this.mobTargetLayout = mobTargetLayout; }
        public LinkRecordType getLinkRecordType() { return linkRecordType; }
        public void setLinkRecordType(LinkRecordType linkRecordType) { this.linkRecordType = linkRecordType; }
    }

    public static class FilterPolicy {
        private CRCondition ruleCondition = new CRCondition();
        private CRCondition dataCondition = new CRCondition();
        private boolean advCondition;
        private final List<CRCondition> conditionList = new ArrayList<>();

        public CRCondition getRuleCondition() { return ruleCondition; }
        public void setRuleCondition(CRCondition ruleCondition) { this.ruleCondition = ruleCondition; }
        public CRCondition getDataCondition() { return dataCondition; }
        public void setDataCondition(CRCondition dataCondition) { this.dataCondition = dataCondition; }
        public boolean getAdvCondition() { return advCondition; }
        public void setAdvCondition(boolean advCondition) { this.advCondition = advCondition; }
        public List<CRCondition> getConditionList() { return conditionList; }
    }

    public static class FieldMapPolicy {
        private final List<FieldMapItem> fieldMaps = new ArrayList<>();

        public List<FieldMapItem> getFieldMaps() { return fieldMaps; }
    }

    public static class GroupByPolicy {
        private final List<String> headGroupKeys = new ArrayList<>();
        private final List<String> entryGroupKeys = new ArrayList<>();
        private final List<String> sortKeys = new ArrayList<>();

        public List<String> getHeadGroupKeys() { return headGroupKeys; }
        public List<String> getEntryGroupKeys() { return entryGroupKeys; }
        public List<String> getSortKeys() { return sortKeys; }
    }

    public static class PlugInPolicy {
        private final List<CRPlugin> plugins = new ArrayList<>();

        public List<CRPlugin> getPlugins() { return plugins; }
    }

    public static class BizRulePolicy {
        private final List<CRBizRuleElement> actions = new ArrayList<>();

        public List<CRBizRuleElement> getActions() { return actions; }
    }

    public static class OptionPolicy {
        private boolean withoutTrim;
        private boolean pushAgainForbidden;
        private boolean copyAttachment;
        private boolean createReport;

        public boolean isWithoutTrim() { return withoutTrim; }
        public void setWithoutTrim(boolean withoutTrim) { this.withoutTrim = withoutTrim; }
        public boolean isPushAgainForbidden() { return pushAgainForbidden; }
        public void setPushAgainForbidden(boolean pushAgainForbidden) { this.pushAgainForbidden = pushAgainForbidden; }
        public boolean isCopyAttachment() { return copyAttachment; }
        public void setCopyAttachment(boolean copyAttachment) { this.copyAttachment = copyAttachment; }
        public boolean isCreateReport() { return createReport; }
        public void setCreateReport(boolean createReport) { this.createReport = createReport; }
    }
}
