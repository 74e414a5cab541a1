// Stand-in for the host platform's conversion request: source and target types, rule id and custom parameters.
package kd.bos.entity.botp.runtime;

import java.util.*;

public abstract class AbstractConvertServiceArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private String appId;
    private Map<String, String> customParams = new HashMap<>();

    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public void setSourceEntityNumber(String sourceEntityNumber) { this.sourceEntityNumber = sourceEntityNumber; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public void setTargetEntityNumber(String targetEntityNumber) { this.targetEntityNumber = targetEntityNumber; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Map<String, String> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, String> customParams) { this.customParams = customParams; }
}
