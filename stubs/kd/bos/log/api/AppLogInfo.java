// Stand-in for the host platform's application log entry.
package kd.bos.log.api;

import java.util.*;

public class AppLogInfo {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public void setUserID(Long userID) { values.put("userID", userID); }
    public void setBizAppID(String bizAppID) { values.put("bizAppID", bizAppID); }
    public void setBizObjID(String bizObjID) { values.put("bizObjID", bizObjID); }
    public void setOrgID(Long orgID) { values.put("orgID", orgID); }
    public void setOpTime(Date opTime) { values.put("opTime", opTime); }
    public void setClientType(String clientType) { values.put("clientType", clientType); }
    public void setClientIP(String clientIP) { values.put("clientIP", clientIP); }
    public void setOpName(String opName) { values.put("opName", opName); }
    public void setOpDescription(String opDescription) { values.put("opDescription", opDescription); }
    public String getOpName() { return (String) values.get("opName"); }

    @Override
    public String toString() { return values.toString(); }
}
