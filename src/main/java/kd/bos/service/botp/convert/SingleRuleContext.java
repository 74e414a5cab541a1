/*
 * Holds the working state of one rule's run inside a request. It points back to the shared
 * ConvertContext and carries the rule, its compiler and its plugin proxy, plus lists that earlier
 * steps fill and later steps read. Collection fields are final and filled in place. The compiler,
 * plugin proxy, function library, target data set and mock bills stay null until their setters
 * run. The expression cache and the base data and report helpers are created with each instance,
 * so every rule's context gets its own.
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.ConvertPlugInProxy;
import kd.bos.entity.function.FunctionManage;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.getvaluemode.MulBasedataParaManager;
import kd.bos.service.botp.convert.getvaluemode.basedataver.BasedataVersionManager;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.service.botp.convert.report.SourceRowReportBuilder;

// 单条转换规则的执行上下文：规则、编译结果、插件，以及本规则各动作之间传递的数据
public class SingleRuleContext {
    /**
     * Several rule contexts of one request can point to the same ConvertContext.
     */
    private ConvertContext context;
    private ConvertRuleElement rule;
    /**
     * This flag and the two after it default to false until set.
     */
    private boolean createReport;
    private boolean autoSave;
    private boolean skipNextAction;
    private ConvertRuleCompiler ruleCompiler;
    private ConvertPlugInProxy plugInProxy;
    private FunctionManage funcLib;
    /**
     * Keyed by string and lives only as long as this rule's context.
     */
    private final Map<String, Object> expLocalCache = new HashMap<>();
    private final BasedataVersionManager basedataVersionManager = new BasedataVersionManager();
    private final MulBasedataParaManager mulbasedataParaManager = new MulBasedataParaManager();
    /**
     * A single builder is created per context and handed out by getSrcRowReportBuilder.
     */
    private final IBuildDetailReport srcRowReportBuilder = new SourceRowReportBuilder();
    // 本规则匹配到的源单
    private final List<BillAndRule> bills = new ArrayList<>();
    // 分组结果：目标单 -> 目标单行 -> 源单行
    private final List<List<List<DynamicObject>>> groupedSourceRows = new ArrayList<>();
    private final List<DynamicObject> targetBills = new ArrayList<>();
    // 目标单行 -> 生成它的源单行，构建目标数据集时存为 "ConvertSource"
    private final Map<DynamicObject, List<DynamicObject>> targetRowSources = new IdentityHashMap<>();
    private ExtendedDataEntitySet targetDataEntitySet;
    // 请求自带的源单数据（Mock），取数时优先使用
    private List<DynamicObject> mockSourceBills;
    // 本规则（本批）加载到的源单
    private final List<DynamicObject> sourceBills = new ArrayList<>();

    public ConvertContext getContext() {
        return context;
    }

    public void setContext(ConvertContext context) {
        this.context = context;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public void setRule(ConvertRuleElement rule) {
        this.rule = rule;
    }

    public boolean isCreateReport() {
        return createReport;
    }

    public void setCreateReport(boolean createReport) {
        this.createReport = createReport;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    public ConvertRuleCompiler getRuleCompiler() {
        return ruleCompiler;
    }

    public void setRuleCompiler(ConvertRuleCompiler ruleCompiler) {
        this.ruleCompiler = ruleCompiler;
    }

    public ConvertPlugInProxy getPlugInProxy() {
        return plugInProxy;
    }

    public void setPlugInProxy(ConvertPlugInProxy plugInProxy) {
        this.plugInProxy = plugInProxy;
    }

    public FunctionManage getFuncLib() {
        return funcLib;
    }

    public void setFuncLib(FunctionManage funcLib) {
        this.funcLib = funcLib;
    }

    public Map<String, Object> getExpLocalCache() {
        return expLocalCache;
    }

    public BasedataVersionManager getBasedataVersionManager() {
        return basedataVersionManager;
    }

    public MulBasedataParaManager getMulbasedataParaManager() {
        return mulbasedataParaManager;
    }

    public IBuildDetailReport getSrcRowReportBuilder(EntityType linkEntity) {
        // Ignores linkEntity and returns the same builder on every call.
        return srcRowReportBuilder;
    }

    public List<BillAndRule> getBills() {
        return bills;
    }

    public List<List<List<DynamicObject>>> getGroupedSourceRows() {
        return groupedSourceRows;
    }

    public List<DynamicObject> getTargetBills() {
        return targetBills;
    }

    public Map<DynamicObject, List<DynamicObject>> getTargetRowSources() {
        return targetRowSources;
    }

    public ExtendedDataEntitySet getTargetDataEntitySet() {
        return targetDataEntitySet;
    }

    public void setTargetDataEntitySet(ExtendedDataEntitySet targetDataEntitySet) {
        this.targetDataEntitySet = targetDataEntitySet;
    }

    public List<DynamicObject> getMockSourceBills() {
        return mockSourceBills;
    }

    public void setMockSourceBills(List<DynamicObject> mockSourceBills) {
        this.mockSourceBills = mockSourceBills;
    }

    public List<DynamicObject> getSourceBills() {
        return sourceBills;
    }
}
