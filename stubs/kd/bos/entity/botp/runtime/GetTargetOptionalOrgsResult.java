// Stand-in for the host platform's target optional orgs result.
package kd.bos.entity.botp.runtime;

import java.util.*;

public class GetTargetOptionalOrgsResult {
    private boolean success = true;
    private String message;
    private final Set<Long> optionalOrgIds = new LinkedHashSet<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Set<Long> getOptionalOrgIds() { return optionalOrgIds; }
}
