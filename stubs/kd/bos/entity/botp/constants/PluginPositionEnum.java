// Stand-in for the host platform's global plugin positions.
package kd.bos.entity.botp.constants;

public enum PluginPositionEnum {
    BEFORE(0), AFTER(1);

    private final int value;

    PluginPositionEnum(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
