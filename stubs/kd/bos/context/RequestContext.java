// Stand-in for the host platform's request context (one shared current context).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString();
    private volatile String userId = "1";
    private volatile long orgId = 1L;

    public static RequestContext get() { return CURRENT; }
    public String getTraceId() { return traceId; }
    public long getCurrUserId() { return userId.matches("-?\\d+") ? Long.parseLong(userId) : 0L; }
    public long getOrgId() { return orgId; }
    /**
     * Fixed here; the platform reports the current request's client and login IP.
     */
    public String getClient() { return "web"; }
    public String getLoginIP() { return "127.0.0.1"; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
}
