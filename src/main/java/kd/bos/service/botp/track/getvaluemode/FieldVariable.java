/*
 * Named formula variable, as returned by IGetValueMode.getVars.
 */
package kd.bos.service.botp.track.getvaluemode;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** 字段在编译时已校验，取值时只需变量名 */
public class FieldVariable {

    private final String var;

    public FieldVariable(String var, String[] keyItems, IDataEntityProperty property) {
        this.var = var;
    }

    public String getVar() {
        return var;
    }
}
