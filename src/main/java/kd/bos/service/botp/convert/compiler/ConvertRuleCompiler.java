/*
 * Compiles one conversion rule into the structures that the conversion steps read. The constructor
 * resolves the source and target link entities at once. compile() then builds the data condition
 * compiler, one compiler per enabled filter condition, the value mode of each field map, and the
 * link-row mappings, in that order, since the link mappings reuse the field-map value modes built
 * just before them. The state condition compiler and the header field property map are built on
 * first request and cached. Results are kept on this object and on its LinkEntityMap.
 */
package kd.bos.service.botp.convert.compiler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.GetFormulaValue;
import kd.bos.service.botp.convert.getvaluemode.GetSourceFieldValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.mapping.MappingCtrlField;
import kd.bos.service.botp.convert.mapping.MappingSBillId;
import kd.bos.service.botp.convert.mapping.MappingSId;
import kd.bos.service.botp.convert.mapping.MappingSTableId;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

// 转换规则编译器：关联实体、数据条件与状态条件、字段映射取值方式、非直接关联分录、关联行映射
public class ConvertRuleCompiler {
    /**
     * Supplies the rule and the conversion context, which holds the source and target bill types.
     */
    private final SingleRuleContext ruleContext;
    private final LinkEntityMap linkEntityMap = new LinkEntityMap();
    /**
     * The link-set item whose parent entity is the target link entity; it stays null when none
     * matches, and compileLinkMappings reads it only when a link entry property was found together
     * with it.
     */
    private LinkSetItemElement targetLinkItem;
    /**
     * Compiler of the rule's data condition; dataFilterCompilers holds one compiler per enabled
     * condition of the filter policy's list, in list order.
     */
    private CRConditionCompiler dataFilterCompiler;
    private final List<CRConditionCompiler> dataFilterCompilers = new ArrayList<>();
    private CRConditionCompiler ruleConditionCompiler;
    private Map<String, DynamicProperty> headFldPropertys;
    /**
     * Linked maps keep field maps in rule order, which compileLinkMappings relies on when it picks
     * the last map for a control field.
     */
    private final Map<FieldMapItem, IGetValueMode> fieldValueModes = new LinkedHashMap<>();
    // 字段映射的目标字段，目标单上没有该字段的映射不在其中
    private final Map<FieldMapItem, DynamicProperty> targetFields = new LinkedHashMap<>();

    public ConvertRuleCompiler(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
        // 关联实体不依赖编译，选单前等未编译的流程也可取用
        compileLinkEntity();
    }

    public LinkEntityMap getLinkEntityMap() {
        return linkEntityMap;
    }

    public CRConditionCompiler getDataFilterCompiler() {
        return dataFilterCompiler;
    }

    public List<CRConditionCompiler> getDataFilterCompilers() {
        return dataFilterCompilers;
    }

    public Map<FieldMapItem, IGetValueMode> getFieldValueModes() {
        return fieldValueModes;
    }

    public DynamicProperty getTargetField(FieldMapItem fieldMap) {
        return targetFields.get(fieldMap);
    }

    /**
     * Run once per compiler: the lists it fills are appended to, not replaced, so a second call
     * duplicates filter compilers and control-field mappings.
     */
    public void compile() {
        this.dataFilterCompiler = compileRowCondition();
        for (CRCondition condition : getRule().getFilterPolicy().getConditionList()) {
            if (condition.isEnabled()) {
                // Disabled conditions get no compiler, so positions in dataFilterCompilers no
                // longer match the policy's list once any condition is disabled.
                this.dataFilterCompilers.add(compileRowCondition(condition));
            }
        }
        compileFieldMaps();
        // Must follow compileFieldMaps, because control-field mappings take their value modes from
        // fieldValueModes.
        compileLinkMappings();
    }

    // 数据条件
    public CRConditionCompiler compileRowCondition() {
        return compileRowCondition(getRule().getFilterPolicy().getDataCondition());
    }

    public CRConditionCompiler compileRowCondition(CRCondition condition) {
        CRConditionCompiler compiler = new CRConditionCompiler(condition);
        compiler.compile(ruleContext);
        // Row conditions also compile their sub-conditions; the state condition below compiles
        // only its main condition.
        compiler.compileSubCondition(ruleContext);
        return compiler;
    }

    // 状态条件（下推条件），按源单单头判断，首次使用时编译
    public CRConditionCompiler getRuleConditionCompiler() {
        // Built on first call and reused afterwards, so processes that never check state
        // conditions do not compile them.
        if (ruleConditionCompiler == null) {
            ruleConditionCompiler = new CRConditionCompiler(getRule().getFilterPolicy().getRuleCondition());
            ruleConditionCompiler.compile(ruleContext);
        }
        return ruleConditionCompiler;
    }

    // 源单单头字段 -> 属性，用于在单头数据上计算状态条件
    public Map<String, DynamicProperty> getHeadFldPropertys() {
        if (headFldPropertys == null) {
            headFldPropertys = new LinkedHashMap<>();
            for (IDataEntityProperty prop : ruleContext.getContext().getSourceMainType().getProperties().values()) {
                // Collection properties, the entries, are left out, so the map holds only
                // header-level fields keyed by property name.
                if (prop instanceof DynamicProperty && !(prop instanceof DynamicCollectionProperty)) {
                    headFldPropertys.put(prop.getName(), (DynamicProperty) prop);
                }
            }
        }
        return headFldPropertys;
    }

    // 字段映射用到的源单字段：源单字段本身，或公式中的源单字段变量
    public List<String> getSourceFieldKeys(FieldMapItem fieldMap) {
        List<String> keys = new ArrayList<>();
        // Valid only for field maps already handled by compileFieldMaps, since it reads their
        // value mode; a source-field map gives its key when the property was resolved, a constant
        // gives none.
        for (IVariableMode var : fieldValueModes.get(fieldMap).getVars()) {
            if (var instanceof SourceFieldVariable) {
                keys.add(var.getVar());
            }
        }
        return keys;
    }

    // 字段所属实体的标识，字段不存在时为空；"基础资料.属性" 按基础资料字段计
    private static String getFieldEntityKey(MainEntityType mainType, String fieldKey) {
        // For "material.name" only "material" is looked up, so the result is the entity that holds
        // the reference field; a blank key, an unknown field or a property with no parent all give
        // null.
        IDataEntityProperty prop = StringUtils.isBlank(fieldKey) ? null : mainType.findProperty(StringUtils.split(fieldKey, ".")[0]);
        return prop == null || prop.getParent() == null ? null : prop.getParent().getName();
    }

    // entityKey 是否为 childKey 本身或其上级实体
    private static boolean isSelfOrAncestor(MainEntityType mainType, String entityKey, String childKey) {
        // Walks up parent types from childKey: with a sub-entry under an entry under the header,
        // asking for the header from the sub-entry gives true, the reverse gives false, and an
        // unknown childKey gives false.
        IDataEntityType type = mainType.getAllEntities().get(childKey);
        while (type != null && !type.getName().equals(entityKey)) {
            type = type instanceof DynamicObjectType ? ((DynamicObjectType) type).getParent() : null;
        }
        return type != null;
    }

    private ConvertRuleElement getRule() {
        return ruleContext.getRule();
    }

    // 源单关联实体（默认单头）；目标单关联实体及其下的关联分录（目标单关联配置中上级实体为该实体的一项）
    private void compileLinkEntity() {
        BillEntityType tgtMainType = ruleContext.getContext().getTargetMainType();
        ConvertRuleElement.LinkEntityPolicy policy = getRule().getLinkEntityPolicy();
        // Blank entry keys in the policy default to the main entity names, so both link entities
        // are then the bill headers.
        linkEntityMap.setSourceLinkEntityKey(StringUtils.isBlank(policy.getSourceEntryKey())
                ? ruleContext.getContext().getSourceMainType().getName() : policy.getSourceEntryKey());
        String targetEntryKey = StringUtils.isBlank(policy.getTargetEntryKey()) ? tgtMainType.getName() : policy.getTargetEntryKey();
        linkEntityMap.setTargetLinkEntityKey(targetEntryKey);
        for (LinkSetItemElement item : tgtMainType.getLinkSet().getItems()) {
            // Only the first link-set item whose parent is the target link entity is used; the
            // break stops the search there.
            if (targetEntryKey.equals(item.getParentEntityKey())) {
                targetLinkItem = item;
                IDataEntityProperty prop = tgtMainType.findProperty(item.getLinkEntityKey());
                // The link entry property is set only when the found property is a LinkEntryProp;
                // otherwise it stays null and compileLinkMappings adds only the three basic
                // mappings.
                if (prop instanceof LinkEntryProp) {
                    linkEntityMap.setLinkEntryProp((LinkEntryProp) prop);
                }
                break;
            }
        }
    }

    // 字段映射取值方式；目标字段在其他分录、源单字段在其他分录的映射，记为非直接关联分录
    private void compileFieldMaps() {
        BillEntityType srcMainType = ruleContext.getContext().getSourceMainType();
        BillEntityType tgtMainType = ruleContext.getContext().getTargetMainType();
        for (FieldMapItem fieldMap : getRule().getFieldMapPolicy().getFieldMaps()) {
            // Every field map gets a value mode, even when its target field does not exist;
            // targetFields gets only targets that resolve to a DynamicProperty.
            fieldValueModes.put(fieldMap, createValueMode(srcMainType, fieldMap));
            IDataEntityProperty targetField = tgtMainType.findProperty(fieldMap.getTargetFieldKey());
            if (targetField instanceof DynamicProperty) {
                targetFields.put(fieldMap, (DynamicProperty) targetField);
            }
            String tgtEntityKey = getFieldEntityKey(tgtMainType, fieldMap.getTargetFieldKey());
            // Maps whose target sits on the target link entity or one of its ancestors are direct
            // and skipped; only targets in other entries go on to the source check.
            if (tgtEntityKey == null || isSelfOrAncestor(tgtMainType, tgtEntityKey, linkEntityMap.getTargetLinkEntityKey())) {
                continue;
            }
            for (String sourceKey : getSourceFieldKeys(fieldMap)) {
                String srcEntityKey = getFieldEntityKey(srcMainType, sourceKey);
                // The first source field outside the source link entity's own ancestor line
                // records its entity against the target entity; for example, a source field in
                // sibling entry B mapped to target entry Y records B to Y. putIfAbsent keeps the
                // first target recorded for each source entity.
                if (srcEntityKey != null && !isSelfOrAncestor(srcMainType, srcEntityKey, linkEntityMap.getSourceLinkEntityKey())) {
                    linkEntityMap.getDependEntityKeys().putIfAbsent(srcEntityKey, tgtEntityKey);
                    break;
                }
            }
        }
    }

    private IGetValueMode createValueMode(BillEntityType srcMainType, FieldMapItem fieldMap) {
        // Constant maps keep their constant; formula maps with a blank formula become a null
        // constant; every other convert type reads the source field, its property resolved from
        // the part before the first dot, or null for a blank key.
        if (fieldMap.getFieldConvertType() == FieldConvertType.Const) {
            return new GetConstValue(fieldMap.getConstValue());
        }
        if (fieldMap.getFieldConvertType() == FieldConvertType.Formula) {
            return StringUtils.isBlank(fieldMap.getFormula()) ? new GetConstValue(null)
                    : new GetFormulaValue(ruleContext, fieldMap.getFormula());
        }
        String sourceKey = fieldMap.getSourceFieldKey();
        return new GetSourceFieldValue(sourceKey, StringUtils.isBlank(sourceKey) ? null : srcMainType.findProperty(StringUtils.split(sourceKey, ".")[0]));
    }

    // 关联行映射：源单表、源单据、源单行，以及目标关联配置中的控制字段
    private void compileLinkMappings() {
        BillEntityType srcMainType = ruleContext.getContext().getSourceMainType();
        // The three basic mappings are always set; control-field mappings below need a link entry
        // property.
        linkEntityMap.setMappingSTableId(new MappingSTableId(srcMainType.getName(), linkEntityMap.getSourceLinkEntityKey()));
        linkEntityMap.setMappingSBillId(new MappingSBillId());
        linkEntityMap.setMappingSId(new MappingSId());
        LinkEntryProp linkEntryProp = linkEntityMap.getLinkEntryProp();
        if (linkEntryProp == null) {
            return;
        }
        for (String ctrlFieldKey : targetLinkItem.getCtrlFields()) {
            // 取最后一个映射该控制字段的映射，没有映射时取源单的同名字段
            FieldMapItem ctrlFieldMap = null;
            for (FieldMapItem fieldMap : fieldValueModes.keySet()) {
                // Overwrites on each match, so when two field maps target the same control field,
                // the later one in rule order wins.
                ctrlFieldMap = ctrlFieldKey.equals(fieldMap.getTargetFieldKey()) ? fieldMap : ctrlFieldMap;
            }
            IDataEntityProperty srcField = srcMainType.findProperty(ctrlFieldKey);
            // The value mode is null when the control field has neither a field map nor a
            // same-name source field.
            IGetValueMode valueMode = ctrlFieldMap != null ? fieldValueModes.get(ctrlFieldMap)
                    : srcField == null ? null : new GetSourceFieldValue(ctrlFieldKey, srcField);
            // 关联行上的 "字段_old" 由目标单声明；未声明时用一个不属于关联分录类型的数值属性记录
            IDataEntityProperty oldProp = linkEntryProp.getItemType().getProperties().get(ctrlFieldKey + "_old");
            DynamicProperty oldCtrlProp = oldProp instanceof DynamicProperty ? (DynamicProperty) oldProp
                    : new DynamicProperty(ctrlFieldKey + "_old", BigDecimal.class);
            // One control-field mapping is added per control field of the link item, in that
            // item's order.
            linkEntityMap.getMappingCtrlFields().add(new MappingCtrlField(ctrlFieldKey, ctrlFieldMap, valueMode, oldCtrlProp));
        }
    }
}
