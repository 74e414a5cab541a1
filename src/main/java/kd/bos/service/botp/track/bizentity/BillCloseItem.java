package kd.bos.service.botp.track.bizentity;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/** 保存源单时写入；同一行同一字段视为同一项 */
public record BillCloseItem(DynamicObject row, String field, Object value) {

    public void apply() {
        row.set(field, value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BillCloseItem item && row == item.row && field.equals(item.field);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(row), field);
    }
}
