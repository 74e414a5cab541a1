/*
 * Copies the attachment panels of the source bills onto the target bills built for the current
 * rule. This happens only when the rule's option policy asks for attachments and at least one
 * target bill exists. For bills that will be auto-saved, the merged attachments go into the result
 * manager, keyed by target primary key. Otherwise they are stored as an extra value on each target
 * header row of the shared target data entity set.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

// 附件转换：规则要求携带附件时，把源单附件面板中的附件交给由其生成的目标单
public class AttachmentPanelPushAction extends AbstractConvertAction {

    public AttachmentPanelPushAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        if (!ruleContext.getRule().getOptionPolicy().isCopyAttachment() || ruleContext.getTargetBills().isEmpty()) {
            return;
        }
        if (ruleContext.isAutoSave()) {
            // 随后保存的目标单：按目标单内码交给结果，内码为空时先生成（保存沿用已有内码）
            for (DynamicObject targetBill : ruleContext.getTargetBills()) {
                Map<String, List<AttachmentItemInfo>> infos = loadSourceAttachments(targetBill);
                if (!infos.isEmpty()) {
                    resultManager.getBillAttachmentPanelInfos().put(ensurePkValue(targetBill), infos);
                }
            }
            return;
        }
        // 缓存的目标单：挂在目标单表头数据包上，导出结果时读取
        String headKey = context.getTargetMainType().getName();
        for (ExtendedDataEntity head : getTargetExtendedDataEntities().FindByEntityKey(headKey)) {
            Map<String, List<AttachmentItemInfo>> infos = loadSourceAttachments(head.getDataEntity());
            if (!infos.isEmpty()) {
                head.setValue("botp_source_attachmentpanel_infos", infos);
            }
        }
    }

    // 合并目标单各源单的附件：面板标识 -> 附件
    private Map<String, List<AttachmentItemInfo>> loadSourceAttachments(DynamicObject targetBill) {
        // The LinkedHashMap keeps panels in the order first met. When several source bills feed
        // one target, items under the same panel key are appended in source bill order, not
        // replaced.
        Map<String, List<AttachmentItemInfo>> infos = new LinkedHashMap<>();
        String srcFormId = context.getSourceMainType().getName();
        for (Object srcBillId : getSourceBillIds(targetBill, false)) {
            AttachmentServiceHelper.getAttachmentPanelInfos(srcFormId, srcBillId)
                    .forEach((panelKey, items) -> infos.computeIfAbsent(panelKey, k -> new ArrayList<>()).addAll(items));
        }
        return infos;
    }

    /**
     * Returns the existing primary key, or a new one written onto the bill when the key's value
     * comparator reports true for the current value. A new key is a string id for a varchar key
     * and a global long id otherwise.
     */
    private Object ensurePkValue(DynamicObject targetBill) {
        IDataEntityProperty pkProp = context.getTargetMainType().getPrimaryKey();
        Object pkValue = targetBill.getPkValue();
        if (((IValidatorHanlder) pkProp).getValueComparator().compareValue(pkValue)) {
            pkValue = pkProp instanceof VarcharProp ? DBServiceHelper.genStringId() : (Object) DBServiceHelper.genGlobalLongId();
            pkProp.setValue(targetBill, pkValue);
        }
        return pkValue;
    }
}
