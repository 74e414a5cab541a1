// Stand-in for the host platform's push request.
package kd.bos.entity.botp.runtime;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs extends AbstractConvertServiceArgs {
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private List<String> ruleIds = new ArrayList<>();
    private boolean countUserRule;
    private boolean autoSave;
    private boolean hasRight;
    private List<DynamicObject> mockSourceBills;

    public List<ListSelectedRow> getSelectedRows() { return selectedRows; }
    public void setSelectedRows(List<ListSelectedRow> selectedRows) { this.selectedRows = selectedRows; }
    public List<String> getRuleIds() { return ruleIds; }
    public boolean isCountUserRule() { return countUserRule; }
    public void setCountUserRule(boolean countUserRule) { this.countUserRule = countUserRule; }
    public boolean isAutoSave() { return autoSave; }
    public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public List<DynamicObject> getMockSourceBills() { return mockSourceBills; }
    public void setMockSourceBills(List<DynamicObject> mockSourceBills) { this.mockSourceBills = mockSourceBills; }
}
