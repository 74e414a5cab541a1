package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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

/**
 * 获取目标单可选组织：按规则对目标单主组织字段的映射算出各目标单的组织，保留用户可新增目标单的组织
 */
public class GetTargetOptionalOrgsAction extends AbstractConvertAction {

    private static final String ORG_ALIAS = "botp_mainorg";

    public GetTargetOptionalOrgsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        if (ruleContext.getBills().isEmpty() || resultManager.getOptionalOrgs() == null) {
            return;
        }
        FieldMapItem orgMap = findMainOrgMap();
        if (orgMap == null) {
            return;
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        if (orgMap.getFieldConvertType() == FieldConvertType.Const) {
            addOrg(orgIds, orgMap.getConstValue());
        } else if (orgMap.getFieldConvertType() == FieldConvertType.SourceField
                && StringUtils.isNotBlank(orgMap.getSourceFieldKey())) {
            loadSourceOrgs(orgMap.getSourceFieldKey(), orgIds);
        }
        CreateOrgChecker checker = new CreateOrgChecker(new MainOrgContext(context));
        for (Long orgId : orgIds) {
            if (checker.isAllowed(orgId)) {
                resultManager.getOptionalOrgs().getOptionalOrgIds().add(orgId);
            }
        }
    }

    // 规则中目标单主组织字段的映射
    private FieldMapItem findMainOrgMap() {
        String mainOrgKey = context.getTargetMainType().getMainOrg();
        if (StringUtils.isBlank(mainOrgKey)) {
            return null;
        }
        for (FieldMapItem item : ruleContext.getRule().getFieldMapPolicy().getFieldMaps()) {
            if (mainOrgKey.equals(item.getTargetFieldKey())) {
                return item;
            }
        }
        return null;
    }

    // 读取本规则匹配源单上映射字段的取值
    private void loadSourceOrgs(String srcFieldKey, Set<Long> orgIds) {
        List<Object> billIds = new ArrayList<>();
        for (BillAndRule bill : ruleContext.getBills()) {
            billIds.add(bill.getBillId());
        }
        String pkName = context.getSourceMainType().getPrimaryKey().getName();
        QFilter filter = new QFilter(pkName, "in", billIds);
        try (DataSet dataSet = ORM.create().queryDataSet(getClass().getName(), context.getSourceMainType().getName(),
                srcFieldKey + " as " + ORG_ALIAS, new QFilter[] {filter})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                addOrg(orgIds, row.get(ORG_ALIAS));
            }
        }
    }

    private static void addOrg(Set<Long> orgIds, Object value) {
        Long orgId = CreateOrgChecker.toOrgId(value);
        if (orgId != null) {
            orgIds.add(orgId);
        }
    }
}
