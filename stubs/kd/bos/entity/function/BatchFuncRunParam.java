// Stand-in for the host platform's batch-function call parameter (the stand-in has no batch functions).
package kd.bos.entity.function;

public class BatchFuncRunParam {
}
