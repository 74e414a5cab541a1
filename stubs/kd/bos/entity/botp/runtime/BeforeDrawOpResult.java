// Stand-in for the host platform's before-draw result: the draw filter, selectable entity, layouts and source main org.
package kd.bos.entity.botp.runtime;

import java.util.*;

public class BeforeDrawOpResult extends ConvertOperationResult {
    private String drawFilter;
    private final List<String> drawSelectedEntity = new ArrayList<>();
    private String drawSourceLayout;
    private String mobDrawSourceLayout;
    private Long srcMainOrgId;

    public String getDrawFilter() { return drawFilter; }
    public void setDrawFilter(String drawFilter) { this.drawFilter = drawFilter; }
    public List<String> getDrawSelectedEntity() { return drawSelectedEntity; }
    public String getDrawSourceLayout() { return drawSourceLayout; }
    public void setDrawSourceLayout(String drawSourceLayout) { this.drawSourceLayout = drawSourceLayout; }
    public String getMobDrawSourceLayout() { return mobDrawSourceLayout; }
    public void setMobDrawSourceLayout(String mobDrawSourceLayout) { this.mobDrawSourceLayout = mobDrawSourceLayout; }
    public Long getSrcMainOrgId() { return srcMainOrgId; }
    public void setSrcMainOrgId(Long srcMainOrgId) { this.srcMainOrgId = srcMainOrgId; }
}
