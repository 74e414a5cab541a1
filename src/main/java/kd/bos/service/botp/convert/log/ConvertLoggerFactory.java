/*
 * Chooses the conversion logger on each call from the cached public parameter enable_convertlog:
 * only Boolean TRUE gives a recording ConvertLogger, while null or false gives
 * ConvertLoggerNothing.
 */
package kd.bos.service.botp.convert.log;

import kd.bos.service.botp.convert.ConvertLogger;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 单据转换日志工厂类
 * 
 */
public class ConvertLoggerFactory {

  public static ConvertLogger getLogger(){
    // 是否开启日志
    Boolean enableConvertLog = (Boolean)SystemParamServiceHelper.loadPublicParameterFromCache("enable_convertlog");
    // 默认不记录日志
    return Boolean.TRUE.equals(enableConvertLog) ? new ConvertLogger() : new ConvertLoggerNothing();
  }
}
