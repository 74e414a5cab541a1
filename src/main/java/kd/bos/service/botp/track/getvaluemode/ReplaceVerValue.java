/*
 * Per-variable hook during evaluation. WRuleCompiler overrides it to subtract written amounts.
 */
package kd.bos.service.botp.track.getvaluemode;

/** 变量取值的替换，默认原值返回 */
public interface ReplaceVerValue {

    default Object replace(String var, Object value) {
        return value;
    }
}
