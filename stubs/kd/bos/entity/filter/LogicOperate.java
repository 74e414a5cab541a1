// Stand-in for the host platform's filter-row logic operator.
package kd.bos.entity.filter;

public enum LogicOperate {
    AND(0), OR(1);

    private final int value;

    LogicOperate(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
