package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.GetSourceFieldValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;

/**
 * 字段映射赋值：目标单头取该单第一行源单行，关联实体行取其第一行源单行；合并了多行源单行时，数值型源单字段取合计
 */
public class MappingFieldAction extends AbstractConvertAction {

    protected static final String CONVERT_SOURCE = "ConvertSource";

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public MappingFieldAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
        LinkEntityMap linkEntityMap = ruleCompiler.getLinkEntityMap();
        Map<String, DynamicProperty> fldProperties = linkEntityMap.getSrcFldPropertys();
        String headKey = this.context.getTargetMainType().getName();
        String linkKey = linkEntityMap.getTargetLinkEntityKey();
        ExtendedDataEntitySet dataEntitySet = this.getTargetExtendedDataEntities();
        batchPreCall(ruleCompiler, fldProperties, linkEntityMap.getSourceRows());

        if (!headKey.equals(linkKey)) {
            List<FieldMapItem> headFieldMaps = getFieldMaps(ruleCompiler, headKey);
            for (ExtendedDataEntity head : dataEntitySet.FindByEntityKey(headKey)) {
                DynamicObject firstSourceRow = getBillFirstSourceRow(dataEntitySet, head, linkKey);
                if (firstSourceRow != null) {
                    mapFields(ruleCompiler, headFieldMaps, fldProperties, head.getDataEntity(), Collections.singletonList(firstSourceRow));
                }
            }
        }
        List<FieldMapItem> rowFieldMaps = getFieldMaps(ruleCompiler, linkKey);
        for (ExtendedDataEntity row : dataEntitySet.FindByEntityKey(linkKey)) {
            List<DynamicObject> sourceRows = getSourceRows(row);
            if (!sourceRows.isEmpty()) {
                mapFields(ruleCompiler, rowFieldMaps, fldProperties, row.getDataEntity(), sourceRows);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static List<DynamicObject> getSourceRows(ExtendedDataEntity row) {
        Object sourceRows = row.getValue(CONVERT_SOURCE);
        return sourceRows == null ? Collections.emptyList() : (List<DynamicObject>) sourceRows;
    }

    // 目标单的第一行源单行：表头记录的来源行，没有时取同一单据第一个关联实体行的来源行
    private static DynamicObject getBillFirstSourceRow(ExtendedDataEntitySet dataEntitySet, ExtendedDataEntity head, String linkKey) {
        List<DynamicObject> sourceRows = getSourceRows(head);
        if (!sourceRows.isEmpty()) {
            return sourceRows.get(0);
        }
        for (ExtendedDataEntity row : dataEntitySet.FindByEntityKey(linkKey)) {
            if (row.getDataEntityIndex() == head.getDataEntityIndex() && !getSourceRows(row).isEmpty()) {
                return getSourceRows(row).get(0);
            }
        }
        return null;
    }

    // 目标字段属于该实体的字段映射
    protected static List<FieldMapItem> getFieldMaps(ConvertRuleCompiler ruleCompiler, String entityKey) {
        List<FieldMapItem> fieldMaps = new ArrayList<>();
        for (FieldMapItem fieldMap : ruleCompiler.getFieldValueModes().keySet()) {
            DynamicProperty targetField = ruleCompiler.getTargetField(fieldMap);
            if (targetField != null && targetField.getParent() != null && entityKey.equals(targetField.getParent().getName())) {
                fieldMaps.add(fieldMap);
            }
        }
        return fieldMaps;
    }

    // 公式中的批量函数预先收集
    protected static void batchPreCall(ConvertRuleCompiler ruleCompiler, Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        for (IGetValueMode valueMode : ruleCompiler.getFieldValueModes().values()) {
            for (DynamicObject sourceRow : sourceRows) {
                valueMode.batchPreCall(fldProperties, sourceRow);
            }
        }
    }

    protected static void mapFields(ConvertRuleCompiler ruleCompiler, List<FieldMapItem> fieldMaps, Map<String, DynamicProperty> fldProperties,
            DynamicObject target, List<DynamicObject> sourceRows) {
        for (FieldMapItem fieldMap : fieldMaps) {
            IGetValueMode valueMode = ruleCompiler.getFieldValueModes().get(fieldMap);
            DynamicProperty targetField = ruleCompiler.getTargetField(fieldMap);
            Object value;
            if (sourceRows.size() > 1 && valueMode instanceof GetSourceFieldValue
                    && isNumeric(((GetSourceFieldValue) valueMode).getSourceField())) {
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject sourceRow : sourceRows) {
                    Object item = valueMode.getValue(fldProperties, sourceRow);
                    sum = item == null ? sum : sum.add(new BigDecimal(item.toString()));
                }
                value = sum;
            } else {
                value = valueMode.getValue(fldProperties, sourceRows.get(0));
            }
            targetField.setValue(target, convertValue(value, targetField.getPropertyType(), fieldMap.getTargetFieldKey()));
        }
    }

    // 数值型字段（长整型视为内码，不合计）
    private static boolean isNumeric(IDataEntityProperty sourceField) {
        Class<?> type = sourceField == null ? null : sourceField.getPropertyType();
        return type == BigDecimal.class || type == BigInteger.class || type == Integer.class || type == Short.class
                || type == Double.class || type == Float.class;
    }

    // 按目标字段类型转换取到的值
    protected static Object convertValue(Object value, Class<?> type, String fieldKey) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof DynamicObject && type != Object.class) {
            return convertValue(((DynamicObject) value).getPkValue(), type, fieldKey);
        }
        if (type == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        String text = value.toString().trim();
        try {
            if (type == BigDecimal.class) {
                return text.isEmpty() ? null : new BigDecimal(text);
            }
            if (type == Long.class) {
                return text.isEmpty() ? null : new BigDecimal(text).longValueExact();
            }
            if (type == Integer.class) {
                return text.isEmpty() ? null : new BigDecimal(text).intValueExact();
            }
            if (type == Double.class) {
                return text.isEmpty() ? null : Double.valueOf(text);
            }
        } catch (ArithmeticException | NumberFormatException exp) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段 %1$s 的值 %2$s 无法转换为 %3$s",
                    "MappingFieldAction_0", BOS_MSERVICE_BOTP), fieldKey, text, type.getSimpleName()));
        }
        if (type == Boolean.class) {
            return value instanceof Number ? new BigDecimal(text).signum() != 0 : Boolean.valueOf(text);
        }
        return value;
    }
}
