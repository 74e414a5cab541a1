/*
 * Holds what the rule compiler and the conversion steps share for one rule: the source and target
 * link entity keys, the target's link entry property, the flattened source rows with their row
 * type and field-property map, the entries not directly linked and their rows, and the link-row
 * mappings. ConvertRuleCompiler sets the keys and link entry property when it is constructed, and
 * the dependent entity keys and mappings during compile(). Collections are returned without
 * copying, so callers change them in place, as the sort action does when it reorders the source
 * rows.
 */
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.service.botp.convert.mapping.MappingCtrlField;
import kd.bos.service.botp.convert.mapping.MappingSBillId;
import kd.bos.service.botp.convert.mapping.MappingSId;
import kd.bos.service.botp.convert.mapping.MappingSTableId;

// 源单、目标单关联实体的对应关系，按关联实体行展开的扁平源单数据行（规则用到的源单字段各占一个属性，另有 id、billid、seq），以及关联行映射
public class LinkEntityMap {
    /**
     * Fields not in srcFldPropertys are read from the row's own property by GetSourceFieldValue
     * and the sort action, which is how these columns are reached.
     */
    public static final String ROW_ID = "id";
    public static final String BILL_ID = "billid";
    public static final String ROW_SEQ = "seq";

    /**
     * Equals the source main entity name when the rule names no source entry.
     */
    private String sourceLinkEntityKey;
    private String targetLinkEntityKey;
    /**
     * Null when the target link set has no item for the target link entity or its property is not
     * a LinkEntryProp.
     */
    private LinkEntryProp linkEntryProp;
    private DynamicObjectType srcRowType;
    /**
     * Keyed by source field key; the sort action and GetSourceFieldValue read row values through
     * these properties.
     */
    private final Map<String, DynamicProperty> srcFldPropertys = new LinkedHashMap<>();
    /**
     * Shared list that the sort action reorders in place.
     */
    private final List<DynamicObject> sourceRows = new ArrayList<>();
    // 非直接关联的源单分录 -> 目标单分录
    private final Map<String, String> dependEntityKeys = new LinkedHashMap<>();
    private final Map<String, List<DynamicObject>> dependRows = new LinkedHashMap<>();
    /**
     * The three basic mappings stay null until the compiler's compile() has run.
     */
    private MappingSTableId mappingSTableId;
    private MappingSBillId mappingSBillId;
    private MappingSId mappingSId;
    /**
     * Empty when there is no link entry property; otherwise one entry per control field of the
     * target link item.
     */
    private final List<MappingCtrlField> mappingCtrlFields = new ArrayList<>();

    public String getSourceLinkEntityKey() {
        return sourceLinkEntityKey;
    }

    public void setSourceLinkEntityKey(String sourceLinkEntityKey) {
        this.sourceLinkEntityKey = sourceLinkEntityKey;
    }

    public String getTargetLinkEntityKey() {
        return targetLinkEntityKey;
    }

    public void setTargetLinkEntityKey(String targetLinkEntityKey) {
        this.targetLinkEntityKey = targetLinkEntityKey;
    }

    public LinkEntryProp getLinkEntryProp() {
        return linkEntryProp;
    }

    public void setLinkEntryProp(LinkEntryProp linkEntryProp) {
        this.linkEntryProp = linkEntryProp;
    }

    public DynamicObjectType getSrcRowType() {
        return srcRowType;
    }

    public void setSrcRowType(DynamicObjectType srcRowType) {
        this.srcRowType = srcRowType;
    }

    public Map<String, DynamicProperty> getSrcFldPropertys() {
        return srcFldPropertys;
    }

    /**
     * Returned without copying, so sorting or adding rows through this reference changes this
     * object.
     */
    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public Map<String, String> getDependEntityKeys() {
        return dependEntityKeys;
    }

    public Map<String, List<DynamicObject>> getDependRows() {
        return dependRows;
    }

    public MappingSTableId getMappingSTableId() {
        return mappingSTableId;
    }

    public void setMappingSTableId(MappingSTableId mappingSTableId) {
        this.mappingSTableId = mappingSTableId;
    }

    public MappingSBillId getMappingSBillId() {
        return mappingSBillId;
    }

    public void setMappingSBillId(MappingSBillId mappingSBillId) {
        this.mappingSBillId = mappingSBillId;
    }

    public MappingSId getMappingSId() {
        return mappingSId;
    }

    public void setMappingSId(MappingSId mappingSId) {
        this.mappingSId = mappingSId;
    }

    public List<MappingCtrlField> getMappingCtrlFields() {
        return mappingCtrlFields;
    }
}
