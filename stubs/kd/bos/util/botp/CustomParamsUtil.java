// Stand-in for the host platform's custom parameter reader for BOTP.
package kd.bos.util.botp;

import kd.bos.param.impl.ParameterReaderServiceImpl;

public final class CustomParamsUtil {
    public static String getCustomParamsParamByKey(String key) { return ParameterReaderServiceImpl.getCustomParameter(key); }
}
