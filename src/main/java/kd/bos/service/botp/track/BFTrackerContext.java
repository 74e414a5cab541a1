/*
 * Per-save tracking context for one target bill type. The constructor loads every write-back rule
 * of that type, compiles each against its source type, and merges all rule plugins into one proxy.
 * Callers then read the type, link set, operation, option, compiled rules and plugins from here.
 * They time their steps through the shared OperateLog.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.botp.WriteBackRuleCache;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.WriteBackPlugInProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.util.botp.CustomParamsUtil;

public class BFTrackerContext {

    private static final Log log = LogFactory.getLog(BFTrackerContext.class);

    /**
     * Save is the only operation type defined.
     */
    public enum OpType {
        Save
    }

    private final BillEntityType targetMainType;
    private final OpType opType;
    private final OperateOption option;
    /**
     * Keyed by rule version id in load order. A repeated version id keeps only the rule compiled
     * last.
     */
    private final Map<Long, WRuleCompiler> rules = new LinkedHashMap<>();
    private final WriteBackPlugInProxy plugInProxy;
    private final OperateLog operateLog = new OperateLog();

    public BFTrackerContext(BillEntityType targetMainType, OpType opType, OperateOption option) {
        this.targetMainType = targetMainType;
        this.opType = opType;
        this.option = option;
        List<String> plugins = new ArrayList<>();
        // Each rule's source type is resolved by its source entity number and cast to
        // BillEntityType, so a rule's source must be a bill type.
        for (WriteBackRuleElement rule : WriteBackRuleCache.loadRules(targetMainType.getName())) {
            BillEntityType srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber());
            rules.put(rule.getVersionId(), new WRuleCompiler(rule, targetMainType, srcMainType));
            // Plugin names from all rules go into one list, duplicates kept, before the proxy is
            // built from it.
            plugins.addAll(rule.getPlugins());
        }
        this.plugInProxy = new WriteBackPlugInProxy(plugins);
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    // 目标单数据即完整的目标单类型
    public BillEntityType getTargetSubMainType() {
        return targetMainType;
    }

    public LinkSetElement getLinkSet() {
        return targetMainType.getLinkSet();
    }

    public OpType getOpType() {
        return opType;
    }

    public OperateOption getOption() {
        return option;
    }

    public Map<Long, WRuleCompiler> getRules() {
        return rules;
    }

    public WriteBackPlugInProxy getPlugInProxy() {
        return plugInProxy;
    }

    public OperateLog getOperateLog() {
        return operateLog;
    }

    public void setProgressTip(String tip) {
        // The tip is logged at info level on every call, unlike OperateLog messages, which depend
        // on the custom parameter.
        log.info(tip);
    }

    // 自定义参数 botp_writeback_log 为 true 时记录各步骤及耗时
    public static class OperateLog {

        /**
         * Read once per OperateLog instance. A missing value, or any value other than true, parses
         * to false.
         */
        private final boolean writeLog = Boolean.parseBoolean(CustomParamsUtil.getCustomParamsParamByKey("botp_writeback_log"));
        private final Map<String, Long> beginTimes = new HashMap<>();

        public boolean isWriteLog() {
            return writeLog;
        }

        public void beginMethod(String method, String msg) {
            // The start time is stored whether or not logging is on. Calling beginMethod again
            // with the same name overwrites it.
            beginTimes.put(method, System.currentTimeMillis());
            if (writeLog) {
                log.info("begin " + method + (msg == null ? "" : ": " + msg));
            }
        }

        public void endMethod(String method, String msg) {
            // Removing the entry frees the name for the next begin. Without a prior begin, no
            // duration is printed. Example: begin at 1000 ms and end at 1250 ms logs "end save,
            // 250ms".
            Long beginTime = beginTimes.remove(method);
            if (writeLog) {
                log.info("end " + method + (beginTime == null ? "" : ", " + (System.currentTimeMillis() - beginTime) + "ms")
                        + (msg == null ? "" : ": " + msg));
            }
        }
    }
}
