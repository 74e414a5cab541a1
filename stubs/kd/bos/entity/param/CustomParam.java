// Stand-in for the host platform's custom parameter query.
package kd.bos.entity.param;

import java.util.Set;

public class CustomParam {
    private final Set<String> keys;

    public CustomParam(Set<String> keys) { this.keys = keys; }
    public Set<String> getSearchKeySet() { return keys; }
}
