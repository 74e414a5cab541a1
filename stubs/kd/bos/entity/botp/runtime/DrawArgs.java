// Stand-in for the host platform's draw request: source rows drawn into the target page.
package kd.bos.entity.botp.runtime;

import java.util.*;
import kd.bos.entity.datamodel.ListSelectedRow;

public class DrawArgs extends AbstractConvertServiceArgs {
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private String targetPageId;

    public List<ListSelectedRow> getSelectedRows() { return selectedRows; }
    public void setSelectedRows(List<ListSelectedRow> selectedRows) { this.selectedRows = selectedRows; }
    public String getTargetPageId() { return targetPageId; }
    public void setTargetPageId(String targetPageId) { this.targetPageId = targetPageId; }
}
