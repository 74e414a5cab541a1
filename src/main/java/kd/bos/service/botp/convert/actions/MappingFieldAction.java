/*
 * Writes target field values from the compiled field maps. Batch pre-calls run over all source
 * rows first. mapEntity then fills the head, unless the head is itself the link entity, and
 * afterwards the link entity rows. Each target row reads its source rows from its "ConvertSource"
 * value, and each value is converted to the target property's type before it is set.
 */
package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;

// 字段映射赋值：目标单头取该单第一行源单行，关联实体行取其源单行；合并了多行源单行时，可累加的目标字段取各源单行取值的合计，其余取第一行
public class MappingFieldAction extends AbstractConvertAction {

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public MappingFieldAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        batchPreCall(linkEntityMap.getSourceRows());
        String headKey = this.context.getTargetMainType().getName();
        if (!headKey.equals(linkEntityMap.getTargetLinkEntityKey())) {
            mapEntity(headKey, true);
        }
        mapEntity(linkEntityMap.getTargetLinkEntityKey(), false);
    }

    // 公式中的批量函数预先收集
    protected void batchPreCall(List<DynamicObject> sourceRows) {
        ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
        // Every value mode sees every source row before any mapping starts, so batch functions can
        // gather their inputs up front.
        for (IGetValueMode valueMode : ruleCompiler.getFieldValueModes().values()) {
            for (DynamicObject sourceRow : sourceRows) {
                valueMode.batchPreCall(ruleCompiler.getLinkEntityMap().getSrcFldPropertys(), sourceRow);
            }
        }
    }

    // 按目标字段属于该实体的映射，为该实体的目标单行赋值，取值自行上记录的源单行
    @SuppressWarnings("unchecked")
    protected void mapEntity(String entityKey, boolean firstSourceRowOnly) {
        ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
        Map<String, DynamicProperty> fldProperties = ruleCompiler.getLinkEntityMap().getSrcFldPropertys();
        List<FieldMapItem> fieldMaps = new ArrayList<>();
        // Only maps whose resolved target field belongs to this entity are kept; maps with no
        // resolved field, or whose field has no parent, are ignored.
        for (FieldMapItem fieldMap : ruleCompiler.getFieldValueModes().keySet()) {
            DynamicProperty targetField = ruleCompiler.getTargetField(fieldMap);
            if (targetField != null && targetField.getParent() != null && entityKey.equals(targetField.getParent().getName())) {
                fieldMaps.add(fieldMap);
            }
        }
        for (ExtendedDataEntity row : getTargetExtendedDataEntities().FindByEntityKey(entityKey)) {
            List<DynamicObject> sourceRows = (List<DynamicObject>) row.getValue("ConvertSource");
            if (sourceRows == null || sourceRows.isEmpty()) {
                continue;
            }
            // subList gives a view over the stored list; for example, the sources [r1,r2,r3]
            // become [r1] for a head.
            sourceRows = firstSourceRowOnly ? sourceRows.subList(0, 1) : sourceRows;
            for (FieldMapItem fieldMap : fieldMaps) {
                IGetValueMode valueMode = ruleCompiler.getFieldValueModes().get(fieldMap);
                DynamicProperty targetField = ruleCompiler.getTargetField(fieldMap);
                Object value;
                // Summing needs at least two source rows and a summable field. For example, the
                // values 2.50, null and 1 give 3.50, with null counting as nothing added.
                if (sourceRows.size() > 1 && targetField.isSummable()) {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (DynamicObject sourceRow : sourceRows) {
                        Object item = valueMode.getValue(fldProperties, sourceRow);
                        sum = item == null ? sum : sum.add(new BigDecimal(item.toString()));
                    }
                    value = sum;
                } else {
                    // Otherwise only the first source row's value is used, even when several rows
                    // were merged.
                    value = valueMode.getValue(fldProperties, sourceRows.get(0));
                }
                targetField.setValue(row.getDataEntity(), convertValue(value, targetField.getPropertyType(), fieldMap.getTargetFieldKey()));
            }
        }
    }

    // 按目标字段类型转换取到的值
    private static Object convertValue(Object value, Class<?> type, String fieldKey) {
        // A null value, an unknown type, or a value already of that type passes through unchanged.
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof DynamicObject) {
            // A base-data object is replaced by its primary key, which is then converted again.
            return convertValue(((DynamicObject) value).getPkValue(), type, fieldKey);
        }
        if (type == String.class) {
            // BigDecimal uses toPlainString to avoid exponent form, so 1E+3 becomes "1000".
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        String text = value.toString().trim();
        if (type == Boolean.class) {
            // A number becomes true when nonzero, so 0.0 gives false. Text follows
            // Boolean.valueOf, so only "true" in any letter case gives true.
            return value instanceof Number ? new BigDecimal(text).signum() != 0 : Boolean.valueOf(text);
        }
        // Types other than the four numeric ones get the value back unconverted.
        if (type != BigDecimal.class && type != Long.class && type != Integer.class && type != Double.class) {
            return value;
        }
        try {
            // Blank text gives null for every numeric type, and Double is parsed directly, without
            // BigDecimal.
            if (text.isEmpty() || type == Double.class) {
                return text.isEmpty() ? null : Double.valueOf(text);
            }
            BigDecimal number = new BigDecimal(text);
            // Exact conversion rejects fractions and overflow. For example, 2.5 or 3000000000 to
            // Integer throws ArithmeticException, which becomes a business error naming the field,
            // the text and the type.
            return type == Long.class ? (Object) number.longValueExact() : type == Integer.class ? (Object) number.intValueExact() : number;
        } catch (ArithmeticException | NumberFormatException exp) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段 %1$s 的值 %2$s 无法转换为 %3$s",
                    "MappingFieldAction_0", BOS_MSERVICE_BOTP), fieldKey, text, type.getSimpleName()));
        }
    }
}
