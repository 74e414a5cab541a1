/*
 * Does nothing when the target type has no main org field. A rejected bill is removed through the
 * iterator, and its recorded row sources are removed from the rule context, so later steps do not
 * see it.
 */
package kd.bos.service.botp.convert.actions;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.org.CreateOrgChecker;
import kd.bos.service.botp.convert.org.MainOrgContext;

// 目标单创建组织检查：主组织无新增权限或不在创建组织范围内的目标单不生成，其源单报告记录原因
public class CreateOrgCheckAction extends AbstractConvertAction {

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public CreateOrgCheckAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        String mainOrgKey = context.getTargetMainType().getMainOrg();
        if (StringUtils.isBlank(mainOrgKey)) {
            return;
        }
        CreateOrgChecker checker = new CreateOrgChecker(new MainOrgContext(context));
        for (Iterator<DynamicObject> iterator = ruleContext.getTargetBills().iterator(); iterator.hasNext();) {
            DynamicObject targetBill = iterator.next();
            Long orgId = CreateOrgChecker.toOrgId(targetBill.get(mainOrgKey));
            // 主组织为空时不在此检查
            if (orgId == null || checker.isAllowed(orgId)) {
                continue;
            }
            // hasPermission picks the message. With add permission, the org is outside the
            // creation range; without it, the permission message is used.
            String message = checker.hasPermission(orgId)
                    ? String.format(ResManager.loadKDString("目标单主组织（%s）不在目标单的创建组织范围内，不能生成目标单。",
                            "CreateOrgCheckAction_1", BOS_MSERVICE_BOTP, new Object[0]), orgId)
                    : String.format(ResManager.loadKDString("没有目标单主组织（%s）的新增权限，不能生成目标单。",
                            "CreateOrgCheckAction_0", BOS_MSERVICE_BOTP, new Object[0]), orgId);
            // remove true also drops the row-source entries of this bill and its rows. Each
            // distinct source bill of this target bill is reported once.
            for (Object srcBillId : getSourceBillIds(targetBill, true)) {
                resultManager.getReporter().failBill(srcBillId, message);
            }
            iterator.remove();
            // Set to null so that the next getTargetExtendedDataEntities call rebuilds the set
            // without the removed bill.
            ruleContext.setTargetDataEntitySet(null);
        }
    }
}
