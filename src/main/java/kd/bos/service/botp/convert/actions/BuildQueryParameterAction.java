/*
 * Reads the compiled rule through its ConvertRuleCompiler, so the rule must be compiled first. It
 * writes two results to the compiler's LinkEntityMap: the source row type, and a map from field
 * key to the property added for it. The LinkedHashSet of keys drops repeats and keeps the order in
 * which keys are first met, which is also the order the properties are added to the row type.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.mapping.MappingCtrlField;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

// 构建查询参数：收集规则用到的源单字段，生成扁平的源单数据行类型及字段属性表
public class BuildQueryParameterAction extends AbstractConvertAction {

    public BuildQueryParameterAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
        LinkEntityMap linkEntityMap = ruleCompiler.getLinkEntityMap();
        BillEntityType srcMainType = this.context.getSourceMainType();
        ConvertRuleElement.GroupByPolicy groupByPolicy = this.ruleContext.getRule().getGroupByPolicy();
        Set<String> fieldKeys = new LinkedHashSet<>();
        // 字段映射：源单字段、公式变量
        for (FieldMapItem fieldMap : ruleCompiler.getFieldValueModes().keySet()) {
            fieldKeys.addAll(ruleCompiler.getSourceFieldKeys(fieldMap));
        }
        // 数据条件变量
        List<CRConditionCompiler> conditionCompilers = new ArrayList<>(ruleCompiler.getDataFilterCompilers());
        // The main data filter compiler is put first, ahead of the extra ones, so its variables
        // are met first.
        conditionCompilers.add(0, ruleCompiler.getDataFilterCompiler());
        for (CRConditionCompiler compiler : conditionCompilers) {
            for (IVariableMode var : compiler.getVars()) {
                if (var instanceof SourceFieldVariable) {
                    fieldKeys.add(var.getVar());
                }
            }
        }
        // 分组、排序字段，单据编号，未映射的控制字段取源单同名字段
        fieldKeys.addAll(groupByPolicy.getHeadGroupKeys());
        fieldKeys.addAll(groupByPolicy.getEntryGroupKeys());
        fieldKeys.addAll(groupByPolicy.getSortKeys());
        fieldKeys.add(srcMainType.getBillNo());
        for (MappingCtrlField ctrlField : linkEntityMap.getMappingCtrlFields()) {
            if (ctrlField.getFieldMap() == null) {
                fieldKeys.add(ctrlField.getCtrlFieldKey());
            }
        }
        // 源单数据行类型：行内码、单据内码、行号，以及每个源单字段一个属性（类型同源单字段，带下级属性的取 Object）
        EntityType linkEntity = srcMainType.getAllEntities().get(linkEntityMap.getSourceLinkEntityKey());
        DynamicObjectType rowType = new DynamicObjectType(linkEntityMap.getSourceLinkEntityKey());
        rowType.setPrimaryKey(new DynamicProperty(LinkEntityMap.ROW_ID, getPkType(linkEntity)));
        rowType.addProperty(new DynamicProperty(LinkEntityMap.BILL_ID, getPkType(srcMainType)));
        rowType.addProperty(new DynamicProperty(LinkEntityMap.ROW_SEQ, Integer.class));
        // Cleared first because the map lives on the shared LinkEntityMap. This way it holds only
        // the keys added below.
        linkEntityMap.getSrcFldPropertys().clear();
        for (String fieldKey : fieldKeys) {
            // Three kinds of key are skipped: blank keys, keys equal to an existing property name
            // such as the bill id or row seq, and keys whose first dotted part is not a source
            // property. Example: for "material.name" only "material" is looked up and the property
            // is typed Object, while "qty" keeps qty's own property type.
            String[] keyItems = StringUtils.isBlank(fieldKey) || rowType.getProperties().containsKey(fieldKey) ? null : StringUtils.split(fieldKey, ".");
            IDataEntityProperty sourceField = keyItems == null ? null : srcMainType.findProperty(keyItems[0]);
            if (sourceField != null) {
                Class<?> propType = keyItems.length > 1 ? Object.class : sourceField.getPropertyType();
                linkEntityMap.getSrcFldPropertys().put(fieldKey, rowType.addProperty(new DynamicProperty(fieldKey, propType)));
            }
        }
        linkEntityMap.setSrcRowType(rowType);
    }

    /**
     * Falls back to Object when the entity or its primary key is missing, for example when the
     * link entity key is not among the source entities.
     */
    private static Class<?> getPkType(EntityType entity) {
        IDataEntityProperty pk = entity == null ? null : entity.getPrimaryKey();
        return pk == null ? Object.class : pk.getPropertyType();
    }
}
