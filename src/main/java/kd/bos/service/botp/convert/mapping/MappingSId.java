/*
 * Fills the link row's sid with the row-id column of the source row, and exposes the same lookup
 * through UnionMode.
 */
package kd.bos.service.botp.convert.mapping;

import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.GetSourceFieldValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;

// 关联行的源单行 ID（sid）：源单关联实体行的内码
public class MappingSId extends AbstractLinkMapping {
    private final UnionMode unionMode;

    public MappingSId() {
        super("sid", new GetSourceFieldValue(LinkEntityMap.ROW_ID, null));
        // UnionMode is built after super, so it wraps the very value mode the base class holds.
        // Deduplication and sid values therefore come from one lookup.
        this.unionMode = new UnionMode(valueMode);
    }

    public UnionMode getUnionMode() {
        return unionMode;
    }

    // 源单行内码的取值方式，关联记录按它去重
    public static class UnionMode {
        private final IGetValueMode valueMode;

        public UnionMode(IGetValueMode valueMode) {
            this.valueMode = valueMode;
        }

        public IGetValueMode getValueMode() {
            return valueMode;
        }
    }
}
