/*
 * Works out which organizations a user may choose for the target bill. It finds the rule's field
 * map whose target is the target type's main org field, and takes either its constant or the
 * mapped source field's values on the rule's bills. Each value becomes an org id, and duplicates
 * are dropped while first-seen order is kept. Ids that CreateOrgChecker allows are added to the
 * result manager's optional org ids.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.BillAndRule;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.org.CreateOrgChecker;
import kd.bos.service.botp.convert.org.MainOrgContext;

// 获取目标单可选组织：按规则对目标单主组织字段的映射算出各目标单的组织，保留用户可新增目标单的组织
public class GetTargetOptionalOrgsAction extends AbstractConvertAction {

    public GetTargetOptionalOrgsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        String mainOrgKey = context.getTargetMainType().getMainOrg();
        List<Object> orgValues = new ArrayList<>();
        for (FieldMapItem orgMap : ruleContext.getRule().getFieldMapPolicy().getFieldMaps()) {
            // Only the first map for the main org field is used, because of the break below. With
            // no main org field, or no such map, nothing is added.
            if (StringUtils.isBlank(mainOrgKey) || !mainOrgKey.equals(orgMap.getTargetFieldKey())) {
                continue;
            }
            if (orgMap.getFieldConvertType() == FieldConvertType.Const) {
                orgValues.add(orgMap.getConstValue());
            } else if (orgMap.getFieldConvertType() == FieldConvertType.SourceField && StringUtils.isNotBlank(orgMap.getSourceFieldKey())) {
                loadSourceOrgs(orgMap.getSourceFieldKey(), orgValues);
            }
            break;
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        for (Object orgValue : orgValues) {
            // Values that toOrgId turns into null are skipped.
            Long orgId = CreateOrgChecker.toOrgId(orgValue);
            if (orgId != null) {
                orgIds.add(orgId);
            }
        }
        CreateOrgChecker checker = new CreateOrgChecker(new MainOrgContext(context));
        for (Long orgId : orgIds) {
            if (checker.isAllowed(orgId)) {
                resultManager.getOptionalOrgs().getOptionalOrgIds().add(orgId);
            }
        }
    }

    // 读取本规则匹配源单上映射字段的取值
    private void loadSourceOrgs(String srcFieldKey, List<Object> orgValues) {
        List<Object> billIds = new ArrayList<>();
        for (BillAndRule bill : ruleContext.getBills()) {
            billIds.add(bill.getBillId());
        }
        QFilter filter = new QFilter(context.getSourceMainType().getPrimaryKey().getName(), "in", billIds);
        // One query filters on the primary key being in the rule's bill ids. The field is read
        // under a fixed alias so any field key can be fetched the same way, and the data set is
        // closed by try-with-resources.
        try (DataSet dataSet = ORM.create().queryDataSet(getClass().getName(), context.getSourceMainType().getName(),
                srcFieldKey + " as botp_mainorg", new QFilter[] {filter})) {
            while (dataSet.hasNext()) {
                orgValues.add(dataSet.next().get("botp_mainorg"));
            }
        }
    }
}
