// Stand-in for the host platform's request context (one shared current context).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static volatile RequestContext current;

    private final String traceId = UUID.randomUUID().toString();
    private volatile String userId = "1";
    private volatile long currUserId = 1L;
    private volatile long orgId = 1L;

    private RequestContext() {
    }

    public static RequestContext get() {
        RequestContext ctx = current;
        if (ctx == null) {
            synchronized (RequestContext.class) {
                if (current == null) {
                    current = new RequestContext();
                }
                ctx = current;
            }
        }
        return ctx;
    }

    public String getTraceId() { return traceId; }
    public long getCurrUserId() { return currUserId; }
    public long getOrgId() { return orgId; }
    public String getClient() { return "web"; }
    public String getLoginIP() { return "127.0.0.1"; }
    public String getUserId() { return userId; }

    public void setUserId(String userId) {
        this.userId = userId;
        long id;
        try {
            id = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            id = 0L;
        }
        this.currUserId = id;
    }

    public void setOrgId(long orgId) { this.orgId = orgId; }
}
