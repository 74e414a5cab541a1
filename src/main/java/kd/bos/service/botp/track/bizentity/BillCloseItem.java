package kd.bos.service.botp.track.bizentity;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 源单行的关闭状态，保存源单时写入；同一行同一字段视为同一项
 */
public class BillCloseItem {

    private final DynamicObject row;
    private final String field;
    private final Object value;

    public BillCloseItem(DynamicObject row, String field, Object value) {
        this.row = row;
        this.field = field;
        this.value = value;
    }

    public void apply() {
        row.set(field, value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BillCloseItem && row == ((BillCloseItem) obj).row && field.equals(((BillCloseItem) obj).field);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(row), field);
    }
}
