// Stand-in for the host platform's bill type: names its bill-no, bill-type and main-org fields and its link set.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo;
    private String billType;
    private String mainOrg;
    private final LinkSetElement linkSet = new LinkSetElement();

    public BillEntityType(String name, String displayName) { super(name, displayName); }

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getBillType() { return billType; }
    public void setBillType(String billType) { this.billType = billType; }
    public String getMainOrg() { return mainOrg; }
    public void setMainOrg(String mainOrg) { this.mainOrg = mainOrg; }
    public LinkSetElement getLinkSet() { return linkSet; }
}
