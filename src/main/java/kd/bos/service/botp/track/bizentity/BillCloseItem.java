/*
 * Deferred assignment of one field value on one row. BFTrackerDbService.save runs apply before
 * saving the source bill heads.
 */
package kd.bos.service.botp.track.bizentity;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/** 保存源单时写入；同一行同一字段视为同一项 */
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
        if (!(obj instanceof BillCloseItem)) {
            return false;
        }
        BillCloseItem item = (BillCloseItem) obj;
        // Equality uses the identity of the row and the field name. The value is ignored, so two
        // items with different values on the same field are equal.
        return row == item.row && field.equals(item.field);
    }

    @Override
    public int hashCode() {
        // identityHashCode matches the reference comparison in equals, rather than the row's own
        // hashCode.
        return Objects.hash(System.identityHashCode(row), field);
    }
}
