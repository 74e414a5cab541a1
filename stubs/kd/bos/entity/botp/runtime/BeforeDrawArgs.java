// Stand-in for the host platform's before-draw request.
package kd.bos.entity.botp.runtime;

public class BeforeDrawArgs extends AbstractConvertServiceArgs {
    private String targetPageId;

    public String getTargetPageId() { return targetPageId; }
    public void setTargetPageId(String targetPageId) { this.targetPageId = targetPageId; }
}
