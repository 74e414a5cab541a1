package kd.bos.service.botp.convert;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 单据转换日志：每次下推、选单记一条转换历史（源单、规则、目标单、是否成功）到 T_BOTP_CONVERTLOG
 */
public class ConvertLogger {

    private static final String INSERT_SQL = "INSERT INTO T_BOTP_CONVERTLOG (FID, FTASKID, FOPTYPE, FSRCENTITY, FSRCBILLIDS, FRULEIDS, "
            + "FTGTENTITY, FTGTBILLIDS, FSUCCESS, FCREATETIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String SELECT_SQL = "SELECT FTASKID, FOPTYPE, FSRCENTITY, FSRCBILLIDS, FRULEIDS, FTGTENTITY, FTGTBILLIDS, "
            + "FSUCCESS, FCREATETIME FROM T_BOTP_CONVERTLOG WHERE FSRCENTITY = ? ORDER BY FID";

    // 缓存目标单（未保存）的内码，在完成转换时一并记录
    private final Set<Object> targetBillIds = new LinkedHashSet<>();

    public ConvertLogger() {
    }

    // 记录生成的目标单表头内码
    public void updateConvertTargetInfo(ConvertContext context, ExtendedDataEntity[] targetHeads) {
        if (targetHeads == null) {
            return;
        }
        for (ExtendedDataEntity head : targetHeads) {
            Object pk = head.getBillPkId();
            if (pk != null) {
                targetBillIds.add(pk);
            }
        }
    }

    // 转换结束，写入一条转换历史
    public void completeConvertHistory(ConvertContext context, Collection<Object> targetBillIds, boolean success) {
        if (targetBillIds != null) {
            this.targetBillIds.addAll(targetBillIds);
        }
        AbstractConvertServiceArgs args = context.getInputArgs();
        String ruleIds = context.getRules().stream().map(ConvertRuleElement::getId).collect(Collectors.joining(","));
        String opType = context.getConvertOpType() == null ? null : context.getConvertOpType().name();
        DB.update(DBRoute.botp, INSERT_SQL, new Object[] {DB.genGlobalLongId(), context.getTaskId(), opType,
                args.getSourceEntityNumber(), join(getSourceBillIds(args)), ruleIds, args.getTargetEntityNumber(),
                join(this.targetBillIds), success, new Timestamp(TimeServiceHelper.now().getTime())});
    }

    // 按源单类型读取转换历史，键：taskId、opType、srcEntity、srcBillIds、ruleIds、tgtEntity、tgtBillIds、success、createTime
    public static List<Map<String, Object>> loadHistory(String srcEntityNumber) {
        return DB.query(DBRoute.botp, SELECT_SQL, new Object[] {srcEntityNumber}, (ResultSet rs) -> {
            List<Map<String, Object>> records = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("taskId", rs.getLong("FTASKID"));
                record.put("opType", rs.getString("FOPTYPE"));
                record.put("srcEntity", rs.getString("FSRCENTITY"));
                record.put("srcBillIds", split(rs.getString("FSRCBILLIDS")));
                record.put("ruleIds", split(rs.getString("FRULEIDS")));
                record.put("tgtEntity", rs.getString("FTGTENTITY"));
                record.put("tgtBillIds", split(rs.getString("FTGTBILLIDS")));
                record.put("success", rs.getBoolean("FSUCCESS"));
                record.put("createTime", rs.getTimestamp("FCREATETIME"));
                records.add(record);
            }
            return records;
        });
    }

    // 请求中选中行所属的源单内码
    private static Set<Object> getSourceBillIds(AbstractConvertServiceArgs args) {
        List<ListSelectedRow> rows = null;
        if (args instanceof PushArgs) {
            rows = ((PushArgs) args).getSelectedRows();
        } else if (args instanceof DrawArgs) {
            rows = ((DrawArgs) args).getSelectedRows();
        }
        Set<Object> billIds = new LinkedHashSet<>();
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                billIds.add(row.getPrimaryKeyValue());
            }
        }
        return billIds;
    }

    private static String join(Collection<?> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private static List<String> split(String text) {
        return text == null || text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(",")));
    }
}
