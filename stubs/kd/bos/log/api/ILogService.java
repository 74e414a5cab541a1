// Stand-in for the host platform's log service.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {
    void addBatchLog(List<AppLogInfo> logs);
}
