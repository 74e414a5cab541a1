// Stand-in for the host platform's source row report: one source row and why it failed, if it did.
package kd.bos.entity.botp.runtime;

public class SourceRowReport {
    private final Object rowId;
    private final int seq;
    private String failMessage;

    public SourceRowReport(Object rowId, int seq) {
        this.rowId = rowId;
        this.seq = seq;
    }

    public Object getRowId() { return rowId; }
    public int getSeq() { return seq; }
    public String getFailMessage() { return failMessage; }
    public void setFailMessage(String failMessage) { this.failMessage = failMessage; }
    public boolean isSuccess() { return failMessage == null; }
}
