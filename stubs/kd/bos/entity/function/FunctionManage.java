// Stand-in for the host platform's formula function library: one shared registry fed by register().
package kd.bos.entity.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();
    private final Map<String, BOSUDFunction> funcMap = new ConcurrentHashMap<>();

    public static FunctionManage get() { return INSTANCE; }
    public Map<String, BOSUDFunction> getFuncMap() { return funcMap; }

    public void register(BOSUDFunction func) { funcMap.put(func.getName(), func); }
}
