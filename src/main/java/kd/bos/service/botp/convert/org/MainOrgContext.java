/*
 * Wraps the conversion context for the organization checks, exposing the context itself and the
 * target main type read from it on each call.
 */
package kd.bos.service.botp.convert.org;

import kd.bos.entity.BillEntityType;
import kd.bos.service.botp.convert.ConvertContext;

// 目标单主组织检查的上下文
public class MainOrgContext {

    private final ConvertContext convertContext;

    public MainOrgContext(ConvertContext convertContext) {
        this.convertContext = convertContext;
    }

    public BillEntityType getTargetMainType() {
        return convertContext.getTargetMainType();
    }

    public ConvertContext getConvertContext() {
        return convertContext;
    }
}
