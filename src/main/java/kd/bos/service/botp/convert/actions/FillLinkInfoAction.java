/*
 * Builds link-entry rows on each target row to record the source rows it was converted from, and
 * totals control-field values such as pushed amounts back onto the target row. doAction fires the
 * before-create-link event and stops if a plugin cancels it, if the rule only copies data, or if
 * there is no link entry property. Otherwise initVars caches the mappings and properties that the
 * later methods share, and a BatchRequestManager is created around a BatchUnitConvert. Every
 * mapping call during the row loop receives that manager, and batchDo on the wrapped unit runs
 * once after all rows are processed. The after-create-link event is fired last.
 */
package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.LinkRecordType;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.batchrequest.BatchUnitConvert;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.mapping.MappingCtrlField;
import kd.bos.service.botp.convert.mapping.MappingSBillId;
import kd.bos.service.botp.convert.mapping.MappingSId;
import kd.bos.service.botp.convert.mapping.MappingSTableId;
import kd.bos.service.botp.convert.report.PushReport;

/**
 * 处理关联字段信息，如：来源单据号，下推操作等信息
 *
 */
public class FillLinkInfoAction extends AbstractConvertAction {

    private LinkEntityMap linkEntityMap;
    
    private LinkEntryProp linkEntryProp;
    
    private LinkEntryType linkEntryType;
    
    private MappingSTableId mappingSTableId;
	
	private MappingSBillId mappingSBillId;
    
	private MappingSId mappingSId;
	
    private Map<String, DynamicProperty> fldProperties;

    /**
     * Holds, by control field key, only those control fields whose property exists on the target
     * main type; sums for any other key are dropped at write-back.
     */
    private Map<String, DynamicProperty> ctrlFieldProps = new HashMap<>();
    
    private ExtendedDataEntitySet targetDataEntitySet;
     
    /**
     * Value mode taken from the source id mapping's union mode; it reads each source row's id so
     * duplicates can be skipped.
     */
    private IGetValueMode sIdGetHandler;
    
    /**
     * Created anew in each doAction run and passed to every mapping call, so all link rows of one
     * run share it.
     */
    private BatchRequestManager batchRequestManager;
    
    private static final Log log = LogFactory.getLog(FillLinkInfoAction.class);
    
    /**
     * Resource project name passed to ResManager.loadKDString when loading the error text.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp" ;

    public FillLinkInfoAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        
        // 计算关联字段信息/计算源、目标单单据ID、编号，还有单据头的控制字段信息（如已下推金额、已下单数量等）
        ExtendedDataEntitySet targetDataEntitys = this.getTargetExtendedDataEntities();
        BeforeCreateLinkEventArgs beforeEventArgs = new BeforeCreateLinkEventArgs(targetDataEntitys, this.ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys());
        this.ruleContext.getPlugInProxy().fireBeforeCreateLink(beforeEventArgs);
        if(beforeEventArgs.isCancel())
        	return;
        // 产生关联数据
        if(this.ruleContext.getRule().getLinkEntityPolicy().getLinkRecordType() == LinkRecordType.OnlyCopy)
        	return;

        if(this.ruleContext.getRuleCompiler().getLinkEntityMap().getLinkEntryProp() == null)
        	return;
        
        // Must run after the checks above, since initVars reads the link entry property's item
        // type and the checks have ensured that property is non-null.
        this.initVars();
         
        BatchUnitConvert batchRequests = new BatchUnitConvert(this.getContext().getTargetMainType());
        batchRequestManager = new BatchRequestManager();
        batchRequestManager.setBatchUnitConvert(batchRequests);

        this.createLinkEntity();
        // Called only after every target row has been walked, so it runs once for the whole run
        // instead of once per row.
        batchRequests.batchDo();
        
        // 产生了关联数据后事件
        AfterCreateLinkEventArgs afterEventArgs = new AfterCreateLinkEventArgs(this.getTargetExtendedDataEntities(), this.ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys());
        this.ruleContext.getPlugInProxy().fireAfterCreateLink(afterEventArgs);
    }

    /**
     * 初始化一些临时变量
     */
    private void initVars() {
        BillEntityType tgtMainType = this.context.getTargetMainType();
        ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
        this.linkEntityMap = ruleCompiler.getLinkEntityMap();
        this.linkEntryProp = this.linkEntityMap.getLinkEntryProp();
        // The link entry's item type is used to create each new link row object.
        this.linkEntryType = (LinkEntryType)this.linkEntryProp.getItemType();
        this.fldProperties = linkEntityMap.getSrcFldPropertys();
        this.targetDataEntitySet = this.getTargetExtendedDataEntities();
        this.mappingSTableId = this.linkEntityMap.getMappingSTableId();
        this.mappingSBillId = this.linkEntityMap.getMappingSBillId();
        this.mappingSId = this.linkEntityMap.getMappingSId(); 
        this.sIdGetHandler = mappingSId.getUnionMode().getValueMode();
        // Control field keys are looked up on the target main type; a key without a matching
        // property is left out of ctrlFieldProps.
        for(MappingCtrlField mappingCtrlField : linkEntityMap.getMappingCtrlFields()) {
            DynamicProperty property = (DynamicProperty)tgtMainType.findProperty(mappingCtrlField.getCtrlFieldKey());
            if(property != null)
                ctrlFieldProps.put(mappingCtrlField.getCtrlFieldKey(), property);
        }
    }
     
    private void createLinkEntity() {
        // Only rows of the target link entity get link records; if there are none, nothing is
        // built.
        ExtendedDataEntity[] targetEntityRows = this.targetDataEntitySet.FindByEntityKey(linkEntityMap.getTargetLinkEntityKey());
        if(targetEntityRows == null || targetEntityRows.length == 0)
        	return;
        
        for(ExtendedDataEntity targetEntityRow : targetEntityRows) {
        	createLinkEntityRow(targetEntityRow);
        }
    }
    
    /**
     * 为一个目标单据行生成关联记录，并汇总控制字段的值
     * @param targetEntityRow
     */
    private void createLinkEntityRow(ExtendedDataEntity targetEntityRow) {
    	
        @SuppressWarnings("unchecked")
        List<DynamicObject> sourceRows = (List<DynamicObject>)targetEntityRow.getValue("ConvertSource");
        if(sourceRows == null)
            return;
         
        DynamicObjectCollection linkRows = targetEntityRow.getDataEntity().getDynamicObjectCollection(linkEntryProp);
        // Existing link rows are removed so they are rebuilt from scratch, and seq numbering
        // restarts at 1.
        linkRows.clear();
         
        Map<String, BigDecimal> dctCtrlFldSumValues = new HashMap<>();
        Set<Object> sIds = new HashSet<Object>(sourceRows.size());
        // Source rows are deduplicated by source id; for example ids 7, 7, 9 produce two link rows
        // with seq 1 and 2, and the repeated row adds nothing to the control sums.
        for(DynamicObject sourceRow : sourceRows) {
        	
            Object sId = sIdGetHandler.getValue(fldProperties, sourceRow);
            if(sIds.contains(sId))
            	continue;
            
            sIds.add(sId);
            DynamicObject linkRow = new DynamicObject(linkEntryType);
            linkRows.add(linkRow);
            // 默认序号，可以通过事件或操作插件直接修改
            linkRow.set("seq", linkRows.size());

            this.fillLinkEntryRowObject(sourceRow, linkRow, dctCtrlFldSumValues);
            PushReport.createLinkReportAutoSave(context, resultManager, ruleContext, sourceRow, linkRow, targetEntityRow);
            
        }
        
        // Each total replaces the value the target row's control field held before, instead of
        // being added to it.
        for(Map.Entry<String, BigDecimal> item : dctCtrlFldSumValues.entrySet()) {
            DynamicProperty ctrlFldProp = ctrlFieldProps.get(item.getKey());
            if(ctrlFldProp == null)
                continue;
            BigDecimal value = item.getValue();
            ctrlFldProp.setValue(targetEntityRow.getDataEntity(), value);
        }
    }
    
    /**
     * 填充关联记录的字段值
     * @param sourceRow
     * @param linkRow
     * @param dctCtrlFldSumValues
     */
    private void fillLinkEntryRowObject(DynamicObject sourceRow, DynamicObject linkRow, Map<String, BigDecimal> dctCtrlFldSumValues) {
        // The mapping API takes a list, so the single source row is wrapped in a one-element list.
        List<DynamicObject> sourceRows = new ArrayList<>();
        sourceRows.add(sourceRow);
        // 源单表ID
        mappingSTableId.calcAndMappingValue(fldProperties, sourceRows, linkRow, batchRequestManager);
        // 源单单据ID
        mappingSBillId.calcAndMappingValue(fldProperties, sourceRows, linkRow, batchRequestManager);
        // ssid sid sbillid 必填
        mappingSId.calcAndMappingValue(fldProperties, sourceRows, linkRow, batchRequestManager);
        for(MappingCtrlField mappingCtrlField : linkEntityMap.getMappingCtrlFields()) {
        	
        	// 目标单反写字段的映射源单字段检查(源单字段必须是源单分录的字段。源单单头或其他字段不使用)
            FieldMapItem fieldMap = mappingCtrlField.getFieldMap();
        	if(fieldMap != null) {
	            String sourceFieldKey = fieldMap.getSourceFieldKey();
	            FieldConvertType fieldConvertType = fieldMap.getFieldConvertType();

	            // Throws when a source-field mapping refers to a field that is not one of the link
	            // entity's properties, which ends the whole action; mappings of other convert
	            // types, or with a blank key, are not checked.
	            if (FieldConvertType.SourceField == fieldConvertType
	                        && StringUtils.isNotBlank(sourceFieldKey) && !fldProperties.containsKey(sourceFieldKey)) {
	                	throw new KDBizException(ResManager.loadKDString("目标单反写字段的映射源单字段不属于关联实体。", "FillLinkInfoAction_4", 
	                        BOS_MSERVICE_BOTP));
	            }
        	}
            
            // 控制字段（已下推金额、关联单号、已生成下游单据数量等字段）计算
            mappingCtrlField.calcAndMappingValue(fldProperties, sourceRows, linkRow, batchRequestManager);
            // The mapped value is read back from the link row through the old control property;
            // null counts as zero, and the value is parsed from its string form into a BigDecimal.
            Object calcValue = mappingCtrlField.getOldCtrlProp().getValue(linkRow);
            BigDecimal mapValue = calcValue == null ? BigDecimal.ZERO : new BigDecimal(calcValue.toString());
            String ctrlFieldKey = mappingCtrlField.getCtrlFieldKey();
            // Totals build up over the link rows of one target row; for example values 10 and 5.5
            // for the same key give 15.5.
            BigDecimal decimal = dctCtrlFldSumValues.get(ctrlFieldKey);
            if(decimal != null)
                mapValue = mapValue.add(decimal);
            dctCtrlFldSumValues.put(ctrlFieldKey, mapValue);
        }
    }
}
