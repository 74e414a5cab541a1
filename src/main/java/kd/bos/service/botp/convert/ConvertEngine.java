/*
 * Runs bill conversion between a source and a target bill type as ordered pipelines of convert
 * actions. Each public entry point validates its arguments and builds a ConvertContext that holds
 * both entity types and the candidate rules. It then gives every action a SingleRuleContext and a
 * SingleRuleResultManager, calls action() in list order for each rule (or only the first rule, on
 * the draw paths), and lets the actions share results through one ConvertResultManager. Export
 * methods copy targets, bill reports and attachment panel data into the operation result. After
 * that, push and draw release or hand back the source-bill locks and write an operation log. The
 * start time, task id and cached push action lists live on the instance, so every call made on one
 * engine shares them.
 */
package kd.bos.service.botp.convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.constants.ReportTypeEnum;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.service.botp.convert.actions.AbstractConvertAction;
import kd.bos.service.botp.convert.actions.AttachmentPanelPushAction;
import kd.bos.service.botp.convert.actions.BigDataPushAction;
import kd.bos.service.botp.convert.actions.BuildDrawFilterAction;
import kd.bos.service.botp.convert.actions.BuildDrawLayoutAction;
import kd.bos.service.botp.convert.actions.BuildPushLayoutAction;
import kd.bos.service.botp.convert.actions.BuildQueryParameterAction;
import kd.bos.service.botp.convert.actions.CompileRuleAction;
import kd.bos.service.botp.convert.actions.CreateConvertPlugAction;
import kd.bos.service.botp.convert.actions.CreateDependEntityRowsAction;
import kd.bos.service.botp.convert.actions.CreateLinkEntityRowsAction;
import kd.bos.service.botp.convert.actions.CreateOrgCheckAction;
import kd.bos.service.botp.convert.actions.CreateTargetBillAction;
import kd.bos.service.botp.convert.actions.CreateTargetBillDrawAction;
import kd.bos.service.botp.convert.actions.DataMutexAction;
import kd.bos.service.botp.convert.actions.ExecuteBizRuleAction;
import kd.bos.service.botp.convert.actions.FillLinkInfoAction;
import kd.bos.service.botp.convert.actions.GetTargetOptionalOrgsAction;
import kd.bos.service.botp.convert.actions.GroupSourceRowsAction;
import kd.bos.service.botp.convert.actions.InitializeAction;
import kd.bos.service.botp.convert.actions.LoadDependEntityRowsAction;
import kd.bos.service.botp.convert.actions.LoadFunctionTypesAction;
import kd.bos.service.botp.convert.actions.LoadSourceDataAction;
import kd.bos.service.botp.convert.actions.MappingDependFieldAction;
import kd.bos.service.botp.convert.actions.MappingFieldAction;
import kd.bos.service.botp.convert.actions.MergePushResultAction;
import kd.bos.service.botp.convert.actions.MockSourceDataAction;
import kd.bos.service.botp.convert.actions.PushAgainCheckAction;
import kd.bos.service.botp.convert.actions.RunDataConditionAction;
import kd.bos.service.botp.convert.actions.RunRuleConditionAction;
import kd.bos.service.botp.convert.actions.RunRuleConditionForCountAction;
import kd.bos.service.botp.convert.actions.SortSourceRowsAction;
import kd.bos.service.botp.convert.report.PushReport;
import kd.bos.service.report.regist.ReportRegistService;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 单据转换引擎
 */
public class ConvertEngine {

    /**
     * Text log for trace summaries and caught exceptions; the user-facing operation log goes
     * through ILogService in writeLog instead.
     */
    private static final Log log = LogFactory.getLog("ConvertEngine");

    /**
     * Resource project name passed to every ResManager lookup and MultiLangEnumBridge in this
     * class.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    /**
     * Span group name used by the four traced entry points: pushAndSave, push, beforeDraw and
     * draw.
     */
    private static final String CONVERT_ENGINE = "ConvertEngine";
    /**
     * Validation messages are resolved once through ResManager when the engine is constructed,
     * then reused by the push, draw, before-draw and optional-org paths.
     */
    private String ERROR_NOSOURCE = ResManager.loadKDString("未指定源单类型", "ConvertEngine_0",
            BOS_MSERVICE_BOTP, new Object[0]);
    private String ERROR_NOTARGET = ResManager.loadKDString("未指定目标单类型", "ConvertEngine_1",
            BOS_MSERVICE_BOTP, new Object[0]);
    private String ERROR_NODATA = ResManager.loadKDString("未选择需要下推的数据", "ConvertEngine_2",
            BOS_MSERVICE_BOTP, new Object[0]);
    private String ERROR_NORULE = ResManager.loadKDString("未指定转换规则", "ConvertEngine_3",
            BOS_MSERVICE_BOTP, new Object[0]);
    private String ERROR_NOPAGEID = ResManager.loadKDString("未指定目标单PageId", "ConvertEngine_4",
            BOS_MSERVICE_BOTP, new Object[0]);

    /**
     * Service names passed to writeLog; they decide which entity's app and which operation label
     * the log entries get.
     */
    private static final String OP_NAME_PUSH = "push";
    private static final String OP_NAME_DRAW = "draw";


    /**
     * Message given to each bill whose BillAndRule has no rule id and, when no bill matched any
     * rule, to the whole result as well.
     */
    private String MSG_NOMATCHRULE = ResManager.loadKDString("无匹配规则", "ConvertEngine_5",
            BOS_MSERVICE_BOTP, new Object[0]);

    /**
     * Action lists cached on first use by createPushAndSaveActions and createPushActions; their
     * actions stay bound to the context and result manager passed on the call that created them.
     */
    private List<AbstractConvertAction> pushAndSaveActions;
    private List<AbstractConvertAction> pushActions;
    /**
     * Captured at construction; writeLog reports the cost as now minus this value, so the logged
     * time starts when the engine is created, not when the operation is called.
     */
    private long startTime = TimeServiceHelper.now().getTime();
    /**
     * One global id per engine instance, stamped on every context that createContext builds.
     */
    private long taskId = DB.genGlobalLongId();
    /**
     * Key of the custom parameter that getParamCheckBaseDataCtrl reads.
     */
    private static final String CUSTOM_PARAM_KEY = "checkBaseDataCtrl";
    //下推并保存
    public ConvertOperationResult pushAndSave(PushArgs args) {
        // Passes autoSave true, so every rule runs the save pipeline whatever its own or the
        // request's auto-save flag says; the trace span closes whether doPush returns or throws.
        try (TraceSpan span = Tracer.create(CONVERT_ENGINE, "pushAndSave")) {
            return doPush(args, true);
        }

    }

    //下推
    public ConvertOperationResult push(PushArgs args) {
        try (TraceSpan span = Tracer.create(CONVERT_ENGINE, "push")) {
            // A counting request builds no target bills; it only runs the rule-condition stage per
            // rule and returns the bill-to-rule map that the result manager gathers.
            if (args.isCountUserRule()) {
                return doPushCountUserRule(args);
            } else {
                return doPush(args, false);
            }
        }
    }

    //按用户规则进行下推计数
    public ConvertOperationResult doPushCountUserRule(PushArgs args) {
        // Mirrors the validation and per-rule loop of doPush but runs the short count pipeline
        // with auto-save off; only the validation failures below reach writeLog.
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        result.setTargetEntityNumber(args.getTargetEntityNumber());
        result.setStartTime(new Date());
        // Checks run in this order, so an empty selection is reported even when both entity
        // numbers are blank as well.
        if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
            //未选择需要下推的数据
            result.setSuccess(false);
            result.setMessage(ERROR_NODATA);
            writeLog(OP_NAME_PUSH, args, result);
            return result;
        }
        if (StringUtils.isBlank(args.getSourceEntityNumber())) {
            //未指定源单类型
            result.setSuccess(false);
            result.setMessage(ERROR_NOSOURCE);
            writeLog(OP_NAME_PUSH, args, result);
            return result;
        }
        if (StringUtils.isBlank(args.getTargetEntityNumber())) {
            //未指定目标单类型
            result.setSuccess(false);
            result.setMessage(ERROR_NOTARGET);
            writeLog(OP_NAME_PUSH, args, result);
            return result;
        }
        // Setup must precede the loop: createContext loads and filters the rules, and
        // initPushContext seeds the reporter from the selected rows before any action reads it.
        ConvertContext context = createContext(args);
        ConvertResultManager resultManager = createResultManager();
        initPushContext(context, resultManager , args);
        PushReport.setArgsReport(context, resultManager, args, false);
        try {
            for (ConvertRuleElement rule : context.getRules()) {
                // An action can ask the result manager to skip later rules; the loop then runs to
                // its end without doing more work, and the results of rules already run are kept.
                if (resultManager.isSkipNextRule()) {
                    continue;
                }
                // Each rule gets its own rule context and rule result manager, and both are set on
                // every action before it runs, while the shared ConvertResultManager accumulates
                // across rules.
                SingleRuleContext ruleContext = createRuleContext(context, rule);
                ruleContext.setCreateReport(PushReport.getIsCreateReport(ruleContext));
                ruleContext.setAutoSave(false);
                // The list comes from the pushActions cache, so the same action objects run for
                // every rule; only their rule context and rule result manager change.
                List<AbstractConvertAction> runAction = createPushForCountActions(context, resultManager);
                SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);
                for (AbstractConvertAction action : runAction) {
                    action.setRuleContext(ruleContext);
                    action.setRuleResultManager(ruleResultManager);
                    action.action();
                }
            }
            // Only the bill-to-rule map is exported here; target data, bill reports and lock ids
            // are not copied into this result.
            result.setBillUseRuleMap(resultManager.getBillUseRuleMap());


        } catch (KDBizException exp) {
            result.setSuccess(false);
            result.setMessage(exp.getMessage());
            log.warn(exp);
        } catch (ArithmeticException exp) {
            // BigInteger reports a zero divisor with exactly this message, so a division by zero
            // in a formula gets a localized text; any other arithmetic error passes its own
            // message through.
            if (StringUtils.equals("BigInteger divide by zero", exp.getMessage())) {
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("公式配置中除数不能为0", "ConvertEngine_14",
                        BOS_MSERVICE_BOTP, new Object[0]));
            } else {
                result.setSuccess(false);
                result.setMessage(exp.getMessage());
            }
            log.warn(exp);
        } catch (Throwable exp) {
            // Any other error sets a message holding the request trace id, is logged and is then
            // rethrown, so the caller receives the exception rather than this result.
            result.setSuccess(false);
            result.setMessage(String.format(ResManager.loadKDString("下推遇到未知错误，请通知技术支持追查后台日志，trackid: %s", "ConvertEngine_7",
                    BOS_MSERVICE_BOTP, new Object[0]), RequestContext.get().getTraceId()));
            log.error(exp);
            throw exp;
        }

        result.setFinishedTime(new Date());
        return result;
    }

    // 下推核心逻辑
    private ConvertOperationResult doPush(PushArgs args, boolean autoSave) {
        // Pipeline for a normal push: it validates, builds the context, runs the chosen action
        // list for each rule, exports results, and then releases or hands back the source-bill
        // locks. The finally block writes history and the operation log on every path past
        // validation, including a rethrown error.
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        result.setTargetEntityNumber(args.getTargetEntityNumber());
        result.setStartTime(new Date());

        if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
            //未选择需要下推的数据
            result.setSuccess(false);
            result.setMessage(ERROR_NODATA);
            writeLog(OP_NAME_PUSH, args, result);
            return result;
        }
        if (StringUtils.isBlank(args.getSourceEntityNumber())) {
            //未指定源单类型
            result.setSuccess(false);
            result.setMessage(ERROR_NOSOURCE);
            writeLog(OP_NAME_PUSH, args, result);
            return result;
        }
        if (StringUtils.isBlank(args.getTargetEntityNumber())) {
            //未指定目标单类型
            result.setSuccess(false);
            result.setMessage(ERROR_NOTARGET);
            writeLog(OP_NAME_PUSH, args, result);
            return result;
        }
        ConvertContext context = createContext(args);
        ConvertResultManager resultManager = createResultManager();
        initPushContext(context, resultManager , args);
        PushReport.setArgsReport(context, resultManager, args, autoSave);
        try {
            for (ConvertRuleElement rule : context.getRules()) {
                if (resultManager.isSkipNextRule()) {
                    continue;
                }
                // Saving is chosen per rule: pushAndSave forces it, otherwise both the request and
                // the rule must allow it. Example: a push call with request auto-save true over
                // rule A (auto-save true) and rule B (false) saves A's output and caches B's.
                boolean save = autoSave || (args.isAutoSave() && rule.isAutoSave());
                SingleRuleContext ruleContext = createRuleContext(context, rule);
                ruleContext.setCreateReport(PushReport.getIsCreateReport(ruleContext));
                ruleContext.setAutoSave(save);
                List<AbstractConvertAction> runAction = null;
                // The save list ends with BigDataPushAction in place of the load, mapping, layout
                // and merge stages that the cache list runs.
                if (save) {
                    runAction = createPushAndSaveActions(context, resultManager);
                } else {
                    runAction = createPushActions(context, resultManager);
                }
                SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);
                for (AbstractConvertAction action : runAction) {
                    action.setRuleContext(ruleContext);
                    action.setRuleResultManager(ruleResultManager);
                    action.action();
                }
                // Plugin info and the auto-save report are gathered after every rule, whether or
                // not that rule saved.
                PushReport.collectPluginInfo(resultManager, ruleContext, rule, context);
                PushReport.createReportAutoSave(ruleContext, rule, resultManager, context);
            }
            // Export runs only when no exception escaped the loop; after a handled exception the
            // result keeps no target ids and no cache pages.
            exportPushResult(context, resultManager, result);
        } catch (KDBizException exp) {
            result.setSuccess(false);
            result.setMessage(exp.getMessage());
            log.warn(exp);
        } catch (ArithmeticException exp) {
            if (StringUtils.equals("BigInteger divide by zero", exp.getMessage())) {
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("公式配置中除数不能为0", "ConvertEngine_14",
                        BOS_MSERVICE_BOTP, new Object[0]));
            } else {
                result.setSuccess(false);
                result.setMessage(exp.getMessage());
            }
            log.warn(exp);
        } catch (Throwable exp) {
            result.setSuccess(false);
            result.setMessage(String.format(ResManager.loadKDString("下推遇到未知错误，请通知技术支持追查后台日志，trackid: %s", "ConvertEngine_7",
                    BOS_MSERVICE_BOTP, new Object[0]), RequestContext.get().getTraceId()));
            log.error(exp);
            // The release message buffer is discarded, so a failed release cannot replace the
            // original exception that is rethrown next.
            releaseDataMutex(context.getSourceMainType().getName(), resultManager.getDataMutexSrcBillIds(), new StringBuilder());
            throw exp;
        } finally {
            // Runs after success, after a handled failure and on rethrow, so the convert history
            // is closed on each path with whatever target ids were exported.
            resultManager.getLogger().completeConvertHistory(context, result.getTargetBillIds(), result.isSuccess());
            writeLog(OP_NAME_PUSH, args, result);
        }
        // With no cached pages, nothing downstream holds the source bills, so the locks taken by
        // DataMutexAction are released here. With cached pages, the locked ids are handed to the
        // caller, which must release them later. When an exception is rethrown, the locks are
        // released in its catch block instead.
        if (result.getCachePageIds().isEmpty()) {
            StringBuilder errMsg = new StringBuilder();
            // A failed release turns an otherwise successful push into a failure whose message is
            // the release error text.
            if (!releaseDataMutex(context.getSourceMainType().getName(), resultManager.getDataMutexSrcBillIds(), errMsg)) {
                result.setSuccess(false);
                result.setMessage(errMsg.toString());
            }
        } else {
            result.getDataMutexSrcBillIds().addAll(resultManager.getDataMutexSrcBillIds());
        }
        result.setFinishedTime(new Date());
        return result;
    }

    //选单前事件
    public ConvertOperationResult beforeDraw(BeforeDrawArgs args) {
        try (TraceSpan span = Tracer.create(CONVERT_ENGINE, "beforeDraw")) {
            return doBeforeDraw(args);
        }
    }


    //选单前事件（业务处理）
    private ConvertOperationResult doBeforeDraw(BeforeDrawArgs args) {
        // Unlike push and draw, this path takes no locks and writes no operation log; validation
        // demands a rule id and a target page id because only one rule is used.
        BeforeDrawOpResult result = new BeforeDrawOpResult();
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        result.setTargetEntityNumber(args.getTargetEntityNumber());

        if (StringUtils.isBlank(args.getSourceEntityNumber())) {
            //未指定源单类型
            result.setSuccess(false);
            result.setMessage(ERROR_NOSOURCE);
            return result;
        }
        if (StringUtils.isBlank(args.getTargetEntityNumber())) {
            //未指定目标单类型
            result.setSuccess(false);
            result.setMessage(ERROR_NOTARGET);
            return result;
        }
        if (StringUtils.isBlank(args.getRuleId())) {
            //未指定转换规则
            result.setSuccess(false);
            result.setMessage(ERROR_NORULE);
            return result;
        }
        if (StringUtils.isBlank(args.getTargetPageId())) {
            //未指定目标单PageId
            result.setSuccess(false);
            result.setMessage(ERROR_NOPAGEID);
            return result;
        }

        ConvertContext context = createContext(args);
        ConvertResultManager resultManager = createResultManager();
        // initBeforeDrawContext only sets the operation type, so here the reporter is not seeded
        // from selected rows.
        initBeforeDrawContext(context);
        List<AbstractConvertAction> actions = createBeforeDrawActions(context, resultManager);
        try {
            // Only the first loaded rule is used; when loadRules returned nothing, get(0) throws
            // IndexOutOfBoundsException, which the Throwable branch logs and rethrows.
            SingleRuleContext ruleContext = createRuleContext(context, context.getRules().get(0));
            SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);
            for (AbstractConvertAction action : actions) {
                action.setRuleContext(ruleContext);
                action.setRuleResultManager(ruleResultManager);
                action.action();
            }
            exportBeforeDrawResult(resultManager, result);
        } catch (KDBizException exp) {
            result.setSuccess(false);
            result.setMessage(exp.getMessage());
            log.warn(exp);
        } catch (Throwable exp) {
            // Unlike push, no result message is set before the exception is rethrown.
            log.error(exp);
            throw exp;
        }
        return result;
    }

    public ConvertOperationResult draw(DrawArgs args) {
        try (TraceSpan span = Tracer.create(CONVERT_ENGINE, "draw")) {
            return doDraw(args);
        }
    }

    // 选单核心逻辑
    private ConvertOperationResult doDraw(DrawArgs args) {
        // Same shape as doPush with a single rule and one fixed action list; it has no auto-save
        // branch, records no start or finish time, and logs under the draw service name.
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        result.setTargetEntityNumber(args.getTargetEntityNumber());

        if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
            //未选择需要选单的数据
            result.setSuccess(false);
            result.setMessage(ERROR_NODATA);
            return result;
        }
        if (StringUtils.isBlank(args.getSourceEntityNumber())) {
            //未指定源单类型
            result.setSuccess(false);
            result.setMessage(ERROR_NOSOURCE);
            return result;
        }
        if (StringUtils.isBlank(args.getTargetEntityNumber())) {
            //未指定目标单类型
            result.setSuccess(false);
            result.setMessage(ERROR_NOTARGET);
            return result;
        }
        if (StringUtils.isBlank(args.getRuleId())) {
            //未指定转换规则
            result.setSuccess(false);
            result.setMessage(ERROR_NORULE);
            return result;
        }
        if (StringUtils.isBlank(args.getTargetPageId())) {
            //未指定目标单PageId
            result.setSuccess(false);
            result.setMessage(ERROR_NOPAGEID);
            return result;
        }

        ConvertContext context = createContext(args);
        ConvertResultManager resultManager = createResultManager();
        initDrawContext(context, resultManager, args);
        // The draw list is built fresh on each call, unlike the cached push lists, and uses
        // CreateTargetBillDrawAction in place of CreateTargetBillAction, with no push-again check,
        // mock data, org check or layout stage.
        List<AbstractConvertAction> actions = createDrawActions(context, resultManager);
        try {
            // As in doBeforeDraw, only the first rule runs, and an empty rule list makes get(0)
            // throw.
            SingleRuleContext ruleContext = createRuleContext(context, context.getRules().get(0));
            SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);
            for (AbstractConvertAction action : actions) {
                action.setRuleContext(ruleContext);
                action.setRuleResultManager(ruleResultManager);
                action.action();
            }
            exportDrawResult(context, resultManager, result);
        } catch (KDBizException exp) {
            result.setSuccess(false);
            result.setMessage(exp.getMessage());
            log.warn(exp);
        } catch (Throwable exp) {
            log.error(exp);
            // Locks taken before the failure are released before rethrowing, and the release
            // message is discarded.
            releaseDataMutex(context.getSourceMainType().getName(), resultManager.getDataMutexSrcBillIds(), new StringBuilder());
            throw exp;
        } finally {
            resultManager.getLogger().completeConvertHistory(context, result.getTargetBillIds(), result.isSuccess());
            writeLog(OP_NAME_DRAW, args, result);
        }
        // Same lock hand-off as the push path: with no cached pages the locks are released now,
        // otherwise their ids go back to the caller to release later.
        if (result.getCachePageIds().isEmpty()) {
            StringBuilder errMsg = new StringBuilder();
            if (!releaseDataMutex(context.getSourceMainType().getName(), resultManager.getDataMutexSrcBillIds(), errMsg)) {
                result.setSuccess(false);
                result.setMessage(errMsg.toString());
            }
        } else {
            result.getDataMutexSrcBillIds().addAll(resultManager.getDataMutexSrcBillIds());
        }
        return result;
    }

    // 获取目标单可选组织
    public GetTargetOptionalOrgsResult getTargetOptionalOrgs(GetTargetOptionalOrgsArgs args) {
        // No trace span, history or operation log is written for this lookup; only argument checks
        // and the action pipeline run.
        GetTargetOptionalOrgsResult result = new GetTargetOptionalOrgsResult();
        if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
            //未选择需要下推的数据
            result.setSuccess(false);
            result.setMessage(ERROR_NODATA);
            return result;
        }
        if (StringUtils.isBlank(args.getSourceEntityNumber())) {
            //未指定源单类型
            result.setSuccess(false);
            result.setMessage(ERROR_NOSOURCE);
            return result;
        }
        if (StringUtils.isBlank(args.getTargetEntityNumber())) {
            //未指定目标单类型
            result.setSuccess(false);
            result.setMessage(ERROR_NOTARGET);
            return result;
        }
        ConvertContext context = createContext(args);
        ConvertResultManager resultManager = createResultManager();
        // The result object is handed to the result manager before any action runs, so the actions
        // reach this same object through the result manager.
        resultManager.setOptionalOrgs(result);
        initPushContext(context, resultManager ,args);
        // One action list serves all rules; each rule only changes the rule context and rule
        // result manager set on the actions.
        List<AbstractConvertAction> actions = createGetTargetOrgsActions(context, resultManager);

        try {
            // Rules run in loadRules order until an action sets the skip flag.
            for (ConvertRuleElement rule : context.getRules()) {
                if (resultManager.isSkipNextRule()) {
                    continue;
                }
                SingleRuleContext ruleContext = createRuleContext(context, rule);
                SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);
                for (AbstractConvertAction action : actions) {
                    action.setRuleContext(ruleContext);
                    action.setRuleResultManager(ruleResultManager);
                    action.action();
                }
            }
        } catch (KDBizException exp) {
            result.setSuccess(false);
            result.setMessage(exp.getMessage());
            log.warn(exp);
        } catch (ArithmeticException exp) {
            if (StringUtils.equals("BigInteger divide by zero", exp.getMessage())) {
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("公式配置中除数不能为0", "ConvertEngine_14",
                        BOS_MSERVICE_BOTP, new Object[0]));
            } else {
                result.setSuccess(false);
                result.setMessage(exp.getMessage());
            }
            log.warn(exp);
        } catch (Throwable exp) {
            // Unexpected errors are logged and rethrown without a message being set on the result.
            log.error(exp);
            throw exp;
        }
        return result;
    }

    //数据状态下推条件检查
    public List<ConvertRuleElement> checkRunRuleCondition(PushArgs args) {
        // Returns the loaded rules that pass the check below, in loadRules order; blank or empty
        // input gives an empty list rather than an error.
        List<ConvertRuleElement> result = new ArrayList<>();
        if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
            return result;
        }
        if (StringUtils.isBlank(args.getSourceEntityNumber())) {
            return result;
        }
        if (StringUtils.isBlank(args.getTargetEntityNumber())) {
            return result;
        }

        ConvertContext context = createContext(args);

        try {
            for (ConvertRuleElement rule : context.getRules()) {
                // A fresh result manager per rule keeps one rule's reports out of the next rule's
                // count; the shared context is re-initialized each time, which resets its op type
                // and report flag.
                ConvertResultManager resultManager = createResultManager();
                initPushContext(context, resultManager, args);
                // Clearing the bill reports after seeding leaves only the reports produced by this
                // rule's actions to be counted.
                resultManager.getReporter().getBillReports().clear();
                SingleRuleContext ruleContext = createRuleContext(context, rule);
                SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);
                List<AbstractConvertAction> actions = createCheckRuleAction(context, resultManager);
                for (AbstractConvertAction action : actions) {
                    action.setRuleContext(ruleContext);
                    action.setRuleResultManager(ruleResultManager);
                    action.action();
                }
                // Selected rows are reduced to distinct primary keys. For example, five rows from
                // two bills give a target of 2, and the rule is kept only if exactly two bill
                // reports were produced.
                Set<Object> bills = args.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                if (resultManager.getReporter().getBillReports().size() == bills.size()) {
                    result.add(rule);
                }
            }
        } catch (KDBizException exp) {
            // A business or arithmetic error stops the loop; the rules collected before it are
            // still returned.
            log.warn(exp);
        } catch (ArithmeticException exp) {
            log.warn(exp);
        } catch (Throwable exp) {
            log.error(exp);
            throw exp;
        }
        return result;
    }


    // 创建转换上下文
    private ConvertContext createContext(AbstractConvertServiceArgs args) {
        ConvertContext context = new ConvertContext();
        context.setInputArgs(args);
        // Both types are cast to BillEntityType, so a number whose type is of another kind fails
        // here with ClassCastException, before any action runs.
        BillEntityType srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
        BillEntityType tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
        context.setSourceMainType(srcMainType);
        context.setTargetMainType(tgtMainType);
        context.setTaskId(taskId);
        // 全局参数检查基础资料的控制开关
        context.setBaseDataCtrl(BaseDataServiceHelper.checkBaseDataCtrl(tgtMainType.getName()));
        // The custom parameter switch is stored separately from the per-entity control flag; the
        // two are not combined here.
        context.setParamCheckBaseDataCtrl(getParamCheckBaseDataCtrl());
        // The target's create-org list is loaded only when base data control is on for the target
        // type; otherwise it is left unset.
        if (context.isBaseDataCtrl()) {
            List<Long> list = BaseDataServiceHelper.getCreateOrgList(tgtMainType.getName(), tgtMainType.getAppId());
            context.setTargetCreateOrgList(list);
        }
        List<ConvertRuleElement> rules = loadRules(context);
        // For PushArgs with explicit rule ids, a loaded rule is kept only when its id is in that
        // list, in loadRules order, and ids that match no loaded rule are ignored. Other argument
        // types, or an empty id list, keep every loaded rule.
        if (args instanceof PushArgs && !((PushArgs) args).getRuleIds().isEmpty()) {
            for (ConvertRuleElement rule : rules) {
                if (((PushArgs) args).getRuleIds().contains(rule.getId())) {
                    context.getRules().add(rule);
                }
            }
        } else {
            context.getRules().addAll(rules);
        }

        // Each custom key-value pair becomes an option variable on the context; null custom params
        // skip this step.
        if (args.getCustomParams() != null) {
            for (Map.Entry<String, String> item : args.getCustomParams().entrySet()) {
                context.getOption().setVariableValue(item.getKey(), item.getValue());
            }
        }

        return context;
    }


    private boolean getParamCheckBaseDataCtrl() {
        // Defaults to true, and only a non-null cached value overrides it. Boolean.parseBoolean
        // reads anything but a case-insensitive "true" as false; for example, "yes" gives false.
        boolean checkParamFlag = true;
        ParameterReaderServiceImpl service = new ParameterReaderServiceImpl();
        Set<String> set = new HashSet<String>(1);
        set.add(CUSTOM_PARAM_KEY);
        CustomParam customParam = new CustomParam(set);
        Map<String, String> map = service.loadCustomParameterFromCache(customParam);
        if (map != null && map.get(CUSTOM_PARAM_KEY) != null) {
            checkParamFlag = Boolean.parseBoolean(map.get(CUSTOM_PARAM_KEY));
        }
        return checkParamFlag;
    }

    // 初始化下推上下文
    private void initPushContext(ConvertContext context, ConvertResultManager resultManager, PushArgs args) {
        // Seeds the report manager from the selected rows, which later lets export fail the bills
        // that have no rule; the report flag comes from whether the push report module is enabled.
        resultManager.getReporter().initBillAndRules(args.getSelectedRows());
        context.setConvertOpType(ConvertOpType.Push);
        context.setCreateReport(ReportRegistService.getMoudleStatus(ReportTypeEnum.push.name()));
    }

    // 初始化选单前上下文
    private void initBeforeDrawContext(ConvertContext context) {
        context.setConvertOpType(ConvertOpType.BeforeDraw);
    }

    // 初始化选单上下文
    private void initDrawContext(ConvertContext context, ConvertResultManager resultManager, DrawArgs args) {
        resultManager.getReporter().initBillAndRules(args.getSelectedRows());
        context.setConvertOpType(ConvertOpType.Draw);
    }

    // 创建转换规则上下文
    private SingleRuleContext createRuleContext(ConvertContext context, ConvertRuleElement rule) {
        SingleRuleContext ruleContext = new SingleRuleContext();
        ruleContext.setContext(context);
        ruleContext.setRule(rule);
        return ruleContext;
    }

    // 加载所有转换规则，并根据优先顺序排序
    private List<ConvertRuleElement> loadRules(ConvertContext context) {
        // An explicit rule id bypasses the source-to-target lookup. The single rule is returned
        // when it exists and isNormual, with no visibility check; otherwise the list is empty,
        // which leaves the context without rules.
        if (StringUtils.isNotBlank(context.getInputArgs().getRuleId())) {
            ConvertRuleElement rule = ConvertRuleCache.loadRule(context.getInputArgs().getRuleId());
            if (rule == null) {
                return new ArrayList<>();
            }
            if (!rule.isNormual()) {
                return new ArrayList<>();
            }
            List<ConvertRuleElement> rules = new ArrayList<>();
            rules.add(rule);
            return rules;
        }
        String sourceEntityNumber = context.getInputArgs().getSourceEntityNumber();
        String targetEntityNumber = context.getInputArgs().getTargetEntityNumber();
        // Without a rule id, every rule between the two entity types is loaded; only rules that
        // are both isNormual and visible survive, and they are then sorted with CRComparator.
        List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
        List<ConvertRuleElement> enableRules = new ArrayList<>();
        //只带出状态为启用且显示为true的规则
        for (ConvertRuleElement rule : rules) {
            if (rule.isNormual() && rule.isVisibled()) {
                enableRules.add(rule);
            }
        }
        enableRules.sort(new CRComparator());
        return enableRules;
    }

    // 创建转换结果管理器
    private ConvertResultManager createResultManager() {
        return new ConvertResultManager();
    }

    // 创建单转换规则结果管理器
    private SingleRuleResultManager createRuleResultManager(ConvertResultManager resultManager) {
        SingleRuleResultManager ruleResultManager = new SingleRuleResultManager();
        // Links the per-rule manager to the shared one, so actions can write into either scope.
        ruleResultManager.setConvertResultManager(resultManager);
        return ruleResultManager;
    }

    // 创建下推并保存动作列表
    private List<AbstractConvertAction> createPushAndSaveActions(ConvertContext context, ConvertResultManager resultManager) {
        // Built once per engine instance with the first call's context and result manager; later
        // calls return the same action objects. It stops after building query parameters and hands
        // the rest of the work to BigDataPushAction.
        if (pushAndSaveActions == null) {
            pushAndSaveActions = new ArrayList<>();
            pushAndSaveActions.add(new CreateConvertPlugAction(context, resultManager));// 创建转换插件
            pushAndSaveActions.add(new LoadFunctionTypesAction(context, resultManager));// 加载函数类型
            pushAndSaveActions.add(new InitializeAction(context, resultManager));// 初始化转换上下文
            pushAndSaveActions.add(new RunRuleConditionAction(context, resultManager)); // 执行状态下推条件
            pushAndSaveActions.add(new DataMutexAction(context, resultManager)); // 获取数据互斥锁
            pushAndSaveActions.add(new PushAgainCheckAction(context, resultManager));// 重复下推检查
            pushAndSaveActions.add(new CompileRuleAction(context, resultManager)); // 编译转换规则
            pushAndSaveActions.add(new BuildQueryParameterAction(context, resultManager)); // 构建查询参数
            pushAndSaveActions.add(new BigDataPushAction(context, resultManager)); // 大数据量下推
        }
        return pushAndSaveActions;
    }

    // 创建下推到缓存动作列表
    private List<AbstractConvertAction> createPushActions(ConvertContext context, ConvertResultManager resultManager) {
        // Order matters: plugin, function types and initialization come first, and state
        // conditions and locking precede any data load. Source rows are loaded, filtered, sorted
        // and grouped before target headers and rows are built, and results are merged last.
        if (pushActions == null) {
            pushActions = new ArrayList<>(32);
            pushActions.add(new CreateConvertPlugAction(context, resultManager));// 创建转换插件
            pushActions.add(new LoadFunctionTypesAction(context, resultManager));// 加载函数类型
            pushActions.add(new InitializeAction(context, resultManager));// 初始化转换上下文
            pushActions.add(new RunRuleConditionAction(context, resultManager)); // 执行状态下推条件
            pushActions.add(new DataMutexAction(context, resultManager)); // 获取数据互斥锁
            pushActions.add(new PushAgainCheckAction(context, resultManager));// 重复下推检查
            pushActions.add(new CompileRuleAction(context, resultManager)); // 编译转换规则
            pushActions.add(new BuildQueryParameterAction(context, resultManager)); // 构建查询参数
            pushActions.add(new MockSourceDataAction(context, resultManager));// Mock源单数据
            pushActions.add(new LoadSourceDataAction(context, resultManager)); // 加载源单数据
            pushActions.add(new LoadDependEntityRowsAction(context, resultManager)); // 加载非直接关联的单据体数据
            pushActions.add(new RunDataConditionAction(context, resultManager)); // 执行数据下推条件
            pushActions.add(new SortSourceRowsAction(context, resultManager)); // 对源单数据进行排序
            pushActions.add(new GroupSourceRowsAction(context, resultManager)); // 对源单数据进行合并
            pushActions.add(new CreateTargetBillAction(context, resultManager));    // 构建目标单表头
            pushActions.add(new CreateLinkEntityRowsAction(context, resultManager)); // 构建单据体数据
            pushActions.add(new CreateDependEntityRowsAction(context, resultManager));// 构建非直接关联的单据体数据
            pushActions.add(new MappingDependFieldAction(context, resultManager)); // 为非直接关联的单据体映射赋值
            pushActions.add(new MappingFieldAction(context, resultManager));// 字段映射赋值
            pushActions.add(new CreateOrgCheckAction(context, resultManager)); // 目标单创建组织检查
            pushActions.add(new FillLinkInfoAction(context, resultManager)); // 填充反查信息
            pushActions.add(new ExecuteBizRuleAction(context, resultManager)); // 执行业务规则
            pushActions.add(new BuildPushLayoutAction(context, resultManager)); // 构建下推布局
            pushActions.add(new AttachmentPanelPushAction(context, resultManager)); // 附件转换
            pushActions.add(new MergePushResultAction(context, resultManager)); // 合并下推结果
        }
        return pushActions;
    }
    // 创建下推到缓存动作列表（仅做数量计算）
    private List<AbstractConvertAction> createPushForCountActions(ConvertContext context, ConvertResultManager resultManager) {
        // Only four stages run: plugin creation, function types, initialization and the counting
        // variant of the state condition, with no lock, load or build stage.
        if (pushActions == null) {
            pushActions = new ArrayList<>(32);
            pushActions.add(new CreateConvertPlugAction(context, resultManager));// 创建转换插件
            pushActions.add(new LoadFunctionTypesAction(context, resultManager));// 加载函数类型
            pushActions.add(new InitializeAction(context, resultManager));// 初始化转换上下文
            pushActions.add(new RunRuleConditionForCountAction(context, resultManager)); // 执行状态下推条件
        }
        return pushActions;
    }

    // 创建选单前动作列表
    private List<AbstractConvertAction> createBeforeDrawActions(ConvertContext context, ConvertResultManager resultManager) {
        // Before-draw builds no targets: after plugin creation and initialization it only produces
        // the source layout and the draw filter that exportBeforeDrawResult reads.
        List<AbstractConvertAction> actions = new ArrayList<>(10);
        actions.add(new CreateConvertPlugAction(context, resultManager));
        actions.add(new InitializeAction(context, resultManager));
        actions.add(new BuildDrawLayoutAction(context, resultManager));
        actions.add(new BuildDrawFilterAction(context, resultManager));
        return actions;
    }

    // 创建选单动作列表
    private List<AbstractConvertAction> createDrawActions(ConvertContext context, ConvertResultManager resultManager) {
        List<AbstractConvertAction> actions = new ArrayList<>(24);
        actions.add(new CreateConvertPlugAction(context, resultManager));
        actions.add(new LoadFunctionTypesAction(context, resultManager));// 加载函数类型
        actions.add(new InitializeAction(context, resultManager));// 初始化转换上下文
        actions.add(new RunRuleConditionAction(context, resultManager)); // 执行状态下推条件
        // The lock is taken before compiling and loading, so the source bills stay locked through
        // the whole build; doDraw releases these ids or hands them back.
        actions.add(new DataMutexAction(context, resultManager)); // 获取数据互斥锁
        actions.add(new CompileRuleAction(context, resultManager)); // 编译转换规则
        actions.add(new BuildQueryParameterAction(context, resultManager)); // 构建查询参数
        actions.add(new LoadSourceDataAction(context, resultManager)); // 加载源单数据
        actions.add(new LoadDependEntityRowsAction(context, resultManager)); // 加载非直接关联的单据体数据
        actions.add(new RunDataConditionAction(context, resultManager)); // 执行数据下推条件
        actions.add(new SortSourceRowsAction(context, resultManager)); // 对源单数据进行排序
        actions.add(new GroupSourceRowsAction(context, resultManager)); // 对源单数据进行合并
        actions.add(new CreateTargetBillDrawAction(context, resultManager));    // 构建目标单表头
        actions.add(new CreateLinkEntityRowsAction(context, resultManager)); // 构建单据体数据
        actions.add(new CreateDependEntityRowsAction(context, resultManager));// 构建非直接关联的单据体数据
        actions.add(new MappingDependFieldAction(context, resultManager)); // 为非直接关联的单据体映射赋值
        actions.add(new MappingFieldAction(context, resultManager)); // 字段映射赋值
        actions.add(new FillLinkInfoAction(context, resultManager)); // 填充反查信息
        actions.add(new ExecuteBizRuleAction(context, resultManager)); // 执行业务规则
        actions.add(new AttachmentPanelPushAction(context, resultManager)); // 附件转换
        actions.add(new MergePushResultAction(context, resultManager)); // 合并下推结果
        return actions;
    }

    // 创建获取目标单可选组织动作列表
    private List<AbstractConvertAction> createGetTargetOrgsActions(ConvertContext context, ConvertResultManager resultManager) {
        // GetTargetOptionalOrgsAction runs last, after state conditions and rule compilation; no
        // source data is loaded on this path.
        List<AbstractConvertAction> actions = new ArrayList<>(10);
        actions.add(new CreateConvertPlugAction(context, resultManager));// 创建转换插件
        actions.add(new LoadFunctionTypesAction(context, resultManager));// 加载函数类型
        actions.add(new InitializeAction(context, resultManager));
        actions.add(new RunRuleConditionAction(context, resultManager)); // 执行状态下推条件
        actions.add(new CompileRuleAction(context, resultManager)); // 编译转换规则
        actions.add(new GetTargetOptionalOrgsAction(context, resultManager)); // 获取目标单可选组织
        return actions;
    }

    // 创建校验下推规则动作列表
    private List<AbstractConvertAction> createCheckRuleAction(ConvertContext context, ConvertResultManager resultManager) {
        // Stops after the state condition, whose bill reports checkRunRuleCondition then counts.
        List<AbstractConvertAction> actions = new ArrayList<>(10);
        actions.add(new CreateConvertPlugAction(context, resultManager));// 创建转换插件
        actions.add(new LoadFunctionTypesAction(context, resultManager));// 加载函数类型
        actions.add(new InitializeAction(context, resultManager));
        actions.add(new RunRuleConditionAction(context, resultManager)); // 执行状态下推条件
        return actions;
    }

    // 导出下推结果
    private void exportPushResult(ConvertContext context, ConvertResultManager resultManager, ConvertOperationResult operationResult) {
        // The report update runs first, and the branches below can set success back to true. For
        // example, with break messages and three target objects, the result ends successful but
        // keeps the break message.
        updateConvertReport(resultManager.getReporter(), operationResult);
        List<DynamicObject> targetDataObjects = resultManager.getTargetDataObjects();
        if (!targetDataObjects.isEmpty()) {
            // 为主键为空的目标单生成主键ID
            genTargetBillIds(context.getTargetMainType(), targetDataObjects);
            // Keys are generated before the objects are added to the result, so every exported
            // target carries a primary key.
            operationResult.addTargetDataObjects((objs, dt) -> BusinessDataReader.loadRefence(objs, dt), context.getTargetMainType(), targetDataObjects);
            operationResult.setSuccess(true);
            // The non-auto-save report and the history target info are written from the extended
            // entities, which exportPushAttachmentInfosForNotAutoSave then empties, so this order
            // must be kept.
            PushReport.createReportNoAutoSave(context, resultManager);
            resultManager.getLogger().updateConvertTargetInfo(context, resultManager.getExtendedDataEntities());
            exportPushAttachmentInfosForNotAutoSave(resultManager,operationResult);
        }
        if (!resultManager.getTargetBillIds().isEmpty()) {
            // Saved target ids are de-duplicated through a set before being added.
            Set<Object> billIds = new HashSet<>(resultManager.getTargetBillIds());
            operationResult.getTargetBillIds().addAll(billIds);
            operationResult.setSuccess(true);
        }
        // Final guard: with neither saved ids nor cache pages the push counts as failed, even if
        // target objects were exported above.
        if (operationResult.getTargetBillIds().isEmpty() && operationResult.getCachePageIds().isEmpty()) {
            operationResult.setSuccess(false);
        }
        operationResult.setTargetBillFormId(resultManager.getTargetBillFormId());
        operationResult.setTargetMobFormId(resultManager.getTargetBillMobFormId());
        // Runs last, so panel infos held by the result manager overwrite same-key entries taken
        // from the extended entities.
        exportPushAttachmentInfos(resultManager, operationResult);
    }

    //导出下推附件面板信息
    private void exportPushAttachmentInfos(ConvertResultManager resultManager, ConvertOperationResult operationResult) {

        if (resultManager.getBillAttachmentPanelInfos() == null || resultManager.getBillAttachmentPanelInfos().isEmpty()) return;
        operationResult.getBillAttachmentPanelInfos().putAll(resultManager.getBillAttachmentPanelInfos());
    }
    //导出下推附件面板信息(非直接保存)
    private void exportPushAttachmentInfosForNotAutoSave(ConvertResultManager resultManager, ConvertOperationResult operationResult) {
        // Reads the per-bill attachment map stored under botp_source_attachmentpanel_infos and
        // keys it by the target bill primary key; null or empty maps are skipped.
        ExtendedDataEntity[] headObjs = resultManager.getExtendedDataEntities();
        if (headObjs == null){
            return;
        }
        for (int i = 0; i < headObjs.length; ++i) {
            ExtendedDataEntity extDataEntity = headObjs[i];
            Map<String, List<AttachmentItemInfo>> attachInfoMap = (Map<String, List<AttachmentItemInfo>>) extDataEntity.getValue("botp_source_attachmentpanel_infos");
            if (attachInfoMap != null && !attachInfoMap.isEmpty())
                operationResult.getBillAttachmentPanelInfos().put(extDataEntity.getBillPkId(), attachInfoMap);
        }
        // Emptying the array makes a second call add nothing and drops the entities from the
        // result manager after export.
        resultManager.setExtendedDataEntities(new ExtendedDataEntity[0]);
    }


    private void genTargetBillIds(MainEntityType mainType, List<DynamicObject> billObjs) {
        // The key property is cast to IValidatorHanlder to reach its value comparator. For each
        // target whose key the comparator flags, a new id is generated by key type: a global long
        // for LongProp and a string id for VarcharProp. For other key types the current value is
        // written back unchanged.
        IDataEntityProperty pkProp = mainType.getPrimaryKey();
        for (DynamicObject billObj : billObjs) {
            Object pkValue = billObj.getPkValue();
            if (((IValidatorHanlder) pkProp).getValueComparator().compareValue(pkValue)) {
                if (pkProp instanceof LongProp) {
                    pkValue = Long.valueOf(DBServiceHelper.genGlobalLongId());
                } else if (pkProp instanceof VarcharProp) {
                    pkValue = DBServiceHelper.genStringId();
                }
                pkProp.setValue(billObj, pkValue);
            }
        }
    }

    // 导出选单前结果
    private void exportBeforeDrawResult(ConvertResultManager resultManager, BeforeDrawOpResult operationResult) {
        // Copies the filter, selected entities, layouts and source main org; success starts true
        // and turns false if any bill report exists.
        String drawFilter = resultManager.getDrawFilter();
        operationResult.setDrawFilter(drawFilter);
        operationResult.getDrawSelectedEntity().addAll(resultManager.getDrawSelectedEntity());
        operationResult.setDrawSourceLayout(resultManager.getDrawSourceLayout());
        operationResult.setMobDrawSourceLayout(resultManager.getMobDrawSourceLayout());
        operationResult.setSrcMainOrgId(resultManager.getSrcMainOrgId());
        operationResult.setSuccess(true);
        // 反写单据选单报告
        ConvertReportManager reportManager = resultManager.getReporter();
        // Bills without a rule id are failed with the no-match message first, so they appear among
        // the reports checked next.
        for (BillAndRule bill : reportManager.getBillAndRules()) {
            if (StringUtils.isBlank(bill.getRuleId())) {
                reportManager.failBill(bill.getBillId(), MSG_NOMATCHRULE);
            }
        }
        // Any bill report present at this point marks the before-draw as failed, and each report
        // is returned to the caller after copyReportToList.
        if (!reportManager.getBillReports().isEmpty()) {
            for (SourceBillReport billReport : reportManager.getBillReports()) {
                billReport.copyReportToList();
                operationResult.getBillReports().add(billReport);
            }
            operationResult.setSuccess(false);
        }
    }

    // 导出选单结果
    private void exportDrawResult(ConvertContext context, ConvertResultManager resultManager, ConvertOperationResult operationResult) {
        // Unlike push, success depends only on whether target objects exist, overriding whatever
        // updateConvertReport set, and no primary keys are generated for draw targets.
        updateConvertReport(resultManager.getReporter(), operationResult);
        List<DynamicObject> targetDataObjects = resultManager.getTargetDataObjects();
        if (!targetDataObjects.isEmpty()) {
            operationResult.addTargetDataObjects((objs, dt) -> BusinessDataReader.loadRefence(objs, dt), context.getTargetMainType(), targetDataObjects);
            operationResult.setSuccess(true);
        } else {
            operationResult.setSuccess(false);
        }
        // History target info must be written before the extended entities are emptied by the
        // attachment export that follows.
        resultManager.getLogger().updateConvertTargetInfo(context, resultManager.getExtendedDataEntities());
        exportPushAttachmentInfosForNotAutoSave(resultManager, operationResult);
    }

    private void updateConvertReport(ConvertReportManager reportManager, ConvertOperationResult operationResult) {
        // 反写单据转换报告
        boolean hasMatchRule = false;
        for (BillAndRule bill : reportManager.getBillAndRules()) {
            if (StringUtils.isBlank(bill.getRuleId())) {
                reportManager.failBill(bill.getBillId(), MSG_NOMATCHRULE);
            } else {
                hasMatchRule = true;
            }
        }
        if (!hasMatchRule) {
            operationResult.setSuccess(false);
            operationResult.setMessage(MSG_NOMATCHRULE);
        } else if (!reportManager.getBreakMessages().isEmpty()) {
            operationResult.setSuccess(false);
            operationResult.setMessage(reportManager.getBreakMessages().entrySet().iterator().next().getValue());
        }
        // Each report's entries are copied into its list form before the report is added to the
        // result.
        for (SourceBillReport billReport : reportManager.getBillReports()) {
            billReport.copyReportToList();
            operationResult.getBillReports().add(billReport);
        }
        // 超过200张单据时，清空其后单据报告中的关联分录及非直接关联分录报告
        if (operationResult.getBillReports().size() > 200) {
            int size = operationResult.getBillReports().size();
            for (int i = 200; i < size; i++) {
                SourceBillReport billReport = operationResult.getBillReports().get(i);
                billReport.getLinkEntityRowReports().clear();
                billReport.getDependEntityRowReports().clear();
            }
        }
    }


    // 释放数据对象互斥锁
    private boolean releaseDataMutex(String srcEntityNumber, Set<String> srcBillIds, StringBuilder errMsg) {
        // An empty id set releases nothing and counts as success.
        if (srcBillIds.isEmpty()) {
            return true;
        }
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(10);
        // Each id becomes one request naming the data object, the lock group, the source entity
        // and the convert operation key.
        for (String billId : srcBillIds) {
            Map<String, Object> requireParam = new HashMap<>(16);
            requireParam.put("dataObjId", billId);
            requireParam.put("groupId", "default_netctrl");
            requireParam.put("entityKey", srcEntityNumber);
            requireParam.put("operationKey", "botp_convert");
            mutexRequireList.add(requireParam);
        }
        // try-with-resources closes the mutex; an IOException from the release or the close
        // becomes a message and a false return, never a thrown error.
        try (DataMutex dataMutex = DataMutex.create()) {
            dataMutex.batchRelease(mutexRequireList);
            return true;
        } catch (IOException e) {
            errMsg.append(ResManager.loadKDString("释放数据对象互斥锁出错: ", "ConvertEngine_19", BOS_MSERVICE_BOTP, new Object[0])).append(e.getMessage());
            return false;
        }
    }

    private void writeLog(String serviceName, AbstractConvertServiceArgs args, ConvertOperationResult convertResult) {
        // Logging is skipped when any input is missing or an entity number is blank, so validation
        // failures caused by blank numbers leave no log entry.
        if (StringUtils.isBlank(serviceName)
                || args == null
                || convertResult == null
                || StringUtils.isBlank(args.getSourceEntityNumber())
                || StringUtils.isBlank(args.getTargetEntityNumber())) {
            return;
        }
        // At most five ids go into the text summary; for example, 8 distinct ids print five and
        // then ", total 8 bills". The ids come from a HashSet, so which five appear follows hash
        // order, not selection order.
        int count = 5;
        StringBuilder sb = new StringBuilder();
        sb.append("ConvertEngine.").append(serviceName).append("(");
        sb.append(args.getSourceEntityNumber()).append("->");
        sb.append(args.getTargetEntityNumber()).append(",");
        sb.append("ruleId:").append(args.getRuleId());
        // Only PushArgs with a non-null selection add the id list to the summary.
        if (args instanceof PushArgs && ((PushArgs) args).getSelectedRows() != null) {
            Set<Object> pkIds = new HashSet<>(((PushArgs) args).getSelectedRows().size());
            for (ListSelectedRow row : ((PushArgs) args).getSelectedRows()) {
                pkIds.add(row.getPrimaryKeyValue());
            }
            sb.append(",ids:[");
            int i = 0;
            for (Object pk : pkIds) {
                if (i >= count) {
                    break;
                }
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(String.valueOf(pk));
                i++;
            }
            if (pkIds.size() > count) {
                sb.append(", total ").append(String.valueOf(pkIds.size())).append(" bills");
            }
            sb.append("]");
        }
        sb.append(") \r\n");
        sb.append("Cost ").append(TimeServiceHelper.now().getTime() - startTime).append(" ms,");
        // Success for logging counts cache pages plus saved target ids and ignores the result's
        // success flag; for example, 2 cache pages and 1 saved id log "build 3 bills".
        int successCount = convertResult.getCachePageIds().size() + convertResult.getTargetBillIds().size();
        boolean success = successCount > 0;
        if (success) {
            sb.append(" success = true, build ").append(String.valueOf(successCount)).append(" bills \r\n");
        } else {
            sb.append(" success = false, message : ").append(convertResult.getMessage()).append(" \r\n");
        }

        List<AppLogInfo> appLogInfoList = null;
        String appId = "";
        String objectType = convertResult.getSourceEntityNumber();
        String opName = serviceName;
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("下推", "ConvertEngine_6", BOS_MSERVICE_BOTP);
        // Push is logged under the source entity's app with the label push-<target name>, and draw
        // under the target entity's app with draw-<source name> and the draw label bridge. Any
        // other service name keeps an empty app id and the push bridge.
        if (StringUtils.equals(serviceName, OP_NAME_PUSH)) {
            appId = getAppId(convertResult.getSourceEntityNumber());
            objectType = convertResult.getSourceEntityNumber();
            opName = String.format("%s-%s", ResManager.loadKDString("下推", "ConvertEngine_6", BOS_MSERVICE_BOTP, new Object[0]), getEntityName(convertResult.getTargetEntityNumber()));
        } else if (StringUtils.equals(serviceName, OP_NAME_DRAW)) {
            appId = getAppId(convertResult.getTargetEntityNumber());
            objectType = convertResult.getTargetEntityNumber();
            opName = String.format("%s-%s", ResManager.loadKDString("选单", "ConvertEngine_8", BOS_MSERVICE_BOTP, new Object[0]), getEntityName(convertResult.getSourceEntityNumber()));
            opNameBridge = new MultiLangEnumBridge("选单", "ConvertEngine_8", BOS_MSERVICE_BOTP);
        }
        // With no bill reports, one entry carries the overall result message.
        if (convertResult.getBillReports().isEmpty()) {
            appLogInfoList = new ArrayList<>(1);
            AppLogInfo logInfo = buildOpLogAppInfo(appId, objectType, opName, 0L, convertResult.getMessage(), serviceName, opNameBridge);
            appLogInfoList.add(logInfo);
        } else {
            appLogInfoList = new ArrayList<>(convertResult.getBillReports().size());
            int i = 0;
            // Each report gives at most one log entry, and only the first 31 reports (i from 0 to
            // 30) are also appended to the text summary.
            for (SourceBillReport billReport : convertResult.getBillReports()) {
                String opDesc = buildOpDescription(success, billReport);
                if (opDesc != null) {
                    AppLogInfo logInfo = buildOpLogAppInfo(appId, objectType, opName, 0L, opDesc, serviceName, opNameBridge);
                    appLogInfoList.add(logInfo);
                }
                if (i <= 30) {
                    sb.append(billReport.toString()).append("; ").append("ruleid:").append(billReport.getRuleId()).append(" \r\n");
                }
                i++;
            }
            // If every report was skipped, a single entry with the result message is written
            // instead, so each call past the guard produces at least one entry.
            if (appLogInfoList.isEmpty()) {
                AppLogInfo logInfo = buildOpLogAppInfo(appId, objectType, opName, 0L, convertResult.getMessage(), serviceName, opNameBridge);
                appLogInfoList.add(logInfo);
            }
        }
        if (!appLogInfoList.isEmpty()) {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addBatchLog(appLogInfoList);
        }
        log.info(sb.toString());
    }

    @Deprecated
    protected AppLogInfo buildLogInfo(String appId, String entityNumber, String opName, Long orgId, String msg) {
        // User, client type and IP come from the current RequestContext; the org falls back to the
        // request's org when orgId is null or 0.
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityNumber);
        if (orgId == null || 0L == orgId.longValue()) {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        } else {
            logInfo.setOrgID(orgId);
        }
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    protected AppLogInfo buildOpLogAppInfo(String appId, String entityNumber, String opName, Long orgId, String msg, String opKey, MultiLangEnumBridge opNameBridge) {
        // The debug line joins name and message with a full-width colon.
        log.debug(opName + "：" + msg);
        // buildLogInfo returns an OpLogAppInfo, so the branch below runs. There the name bridge is
        // set under opKey, and a description bridge formats the request trace id.
        AppLogInfo appLogInfo = buildLogInfo(appId, entityNumber, opName, orgId, msg);
        if (appLogInfo instanceof OpLogAppInfo) {
            OpLogAppInfo opLogAppInfo = (OpLogAppInfo) appLogInfo;
            if (opNameBridge != null) {
                opLogAppInfo.setOpName(opKey, opNameBridge);
            }
            // 设置操作描述
            String traceId = RequestContext.get().getTraceId();
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("traceid=%s", "ConvertEngine_23", BOS_MSERVICE_BOTP);
            opLogAppInfo.setOpDesc(opDescBridge, new String[]{traceId});
            return opLogAppInfo;
        }
        return appLogInfo;
    }

    @Deprecated
    protected AppLogInfo buildLogInfo(String appId, String entityNumber, Long orgId, String msg) {
        // Delegates with the localized push label as the operation name.
        final String opName = ResManager.loadKDString("下推", "ConvertEngine_6", BOS_MSERVICE_BOTP, new Object[0]);
        return buildLogInfo(appId, entityNumber, opName, orgId, msg);
    }

    private String buildOpDescription(boolean success, SourceBillReport billReport) {
        // When the operation built nothing, fully successful bills are skipped; otherwise each
        // report is described, with the rule name and id appended when a name exists.
        if (!success && billReport.isFullSuccess()) {
            return null;
        }
        if (StringUtils.isBlank(billReport.getRuleName())) {
            return billReport.toString();
        } else {
            return String.format("%s; %s(%s)", billReport.toString(), billReport.getRuleName(), billReport.getRuleId());
        }
    }

    private String getAppId(String entityNumber) {
        // Returns an empty string when the entity has no metadata or app number, when the app is
        // not found, or when the lookup throws KDException, which is logged.
        String appId = "";
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);

        String appNumber = (mainType == null) ? "" : mainType.getBizAppNumber();
        if (StringUtils.isNotBlank(appNumber)) {
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
                if (null != appInfo) {
                    appId = appInfo.getId();
                }
            } catch (KDException e) {
                log.error(e);
            }
        }
        return appId;
    }

    private String getEntityName(String entityNumber) {
        // Blank numbers are returned as they are, and a type without a display name falls back to
        // its number.
        if (StringUtils.isBlank(entityNumber)) {
            return entityNumber;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainType.getDisplayName() == null) {
            return entityNumber;
        }
        return mainType.getDisplayName().toString();
    }
}
