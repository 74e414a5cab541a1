/*
 * Logger used when conversion logging is off. Both hooks, updating target info and completing the
 * conversion history, return at once, so callers can invoke them without checking whether logging
 * is enabled.
 */
package kd.bos.service.botp.convert.log;

import java.util.Collection;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertLogger;

// 未开启转换日志时使用：不记录任何转换历史
public class ConvertLoggerNothing extends ConvertLogger {

    @Override
    public void updateConvertTargetInfo(ConvertContext context, ExtendedDataEntity[] targetHeads) {
        // 不记录
    }

    @Override
    public void completeConvertHistory(ConvertContext context, Collection<Object> targetBillIds, boolean success) {
        // 不记录
    }
}
