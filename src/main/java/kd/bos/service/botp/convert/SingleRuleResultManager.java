/*
 * Holds the ConvertResultManager for one rule. Nothing is computed here: a caller sets the manager
 * and later reads it back.
 */
package kd.bos.service.botp.convert;

// 单条转换规则的结果管理器，结果汇总到整个请求共用的 ConvertResultManager
public class SingleRuleResultManager {
    private ConvertResultManager convertResultManager;

    public ConvertResultManager getConvertResultManager() {
        return convertResultManager;
    }

    public void setConvertResultManager(ConvertResultManager convertResultManager) {
        this.convertResultManager = convertResultManager;
    }
}
