/*
 * Gathers the rule ids and unsaved target bill ids of one conversion, then writes a single history
 * row in completeConvertHistory with each id set joined into comma-separated text. loadHistory
 * reads those rows back for one source type in FID order and splits the id columns back into
 * lists. Nothing clears the two sets, so a reused instance would carry its ids into the next row
 * it writes.
 */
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
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.TimeServiceHelper;

// 单据转换日志：每次下推、选单记一条转换历史到 T_BOTP_CONVERTLOG
public class ConvertLogger {

    /**
     * The values array in completeConvertHistory fills these ten columns in this same order.
     */
    private static final String INSERT_SQL = "INSERT INTO T_BOTP_CONVERTLOG (FID, FTASKID, FOPTYPE, FSRCENTITY, FSRCBILLIDS, FRULEIDS, "
            + "FTGTENTITY, FTGTBILLIDS, FSUCCESS, FCREATETIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The quoted aliases keep their camelCase form as column labels, and loadHistory relies on
     * that when it checks for the Ids suffix.
     */
    private static final String SELECT_SQL = "SELECT FTASKID \"taskId\", FOPTYPE \"opType\", FSRCENTITY \"srcEntity\", FSRCBILLIDS \"srcBillIds\", "
            + "FRULEIDS \"ruleIds\", FTGTENTITY \"tgtEntity\", FTGTBILLIDS \"tgtBillIds\", FSUCCESS \"success\", FCREATETIME \"createTime\" "
            + "FROM T_BOTP_CONVERTLOG WHERE FSRCENTITY = ? ORDER BY FID";

    // 缓存目标单（未保存）的内码，在完成转换时一并记录
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    // 选中的源单所用的规则
    private final Set<String> ruleIds = new LinkedHashSet<>();

    /**
     * The set drops repeats, so a rule used by two bills is recorded once.
     */
    public void addRuleId(String ruleId) {
        ruleIds.add(ruleId);
    }

    public void updateConvertTargetInfo(ConvertContext context, ExtendedDataEntity[] targetHeads) {
        for (ExtendedDataEntity head : targetHeads) {
            // Heads without a primary key value are skipped.
            if (head.getBillPkId() != null) {
                targetBillIds.add(head.getBillPkId());
            }
        }
    }

    public void completeConvertHistory(ConvertContext context, Collection<Object> targetBillIds, boolean success) {
        // The given ids are merged with those already collected; repeats are dropped and
        // first-seen order is kept.
        this.targetBillIds.addAll(targetBillIds);
        List<ListSelectedRow> rows = context.getInputArgs() instanceof PushArgs ? ((PushArgs) context.getInputArgs()).getSelectedRows()
                : ((DrawArgs) context.getInputArgs()).getSelectedRows();
        Set<Object> srcBillIds = new LinkedHashSet<>();
        // Each bill is listed once however many of its rows were selected: rows of bill 1, bill 1
        // and bill 2 give "1,2".
        rows.forEach(row -> srcBillIds.add(row.getPrimaryKeyValue()));
        // getConvertOpType must be non-null here, because name() is called on it.
        DB.update(DBRoute.botp, INSERT_SQL, new Object[] {DB.genGlobalLongId(), context.getTaskId(), context.getConvertOpType().name(),
                context.getInputArgs().getSourceEntityNumber(), join(srcBillIds), join(ruleIds),
                context.getInputArgs().getTargetEntityNumber(), join(this.targetBillIds), success, new Timestamp(TimeServiceHelper.now().getTime())});
    }

    // 按源单类型读取转换历史，键同 SELECT_SQL 的列别名，内码列表拆为 List
    public static List<Map<String, Object>> loadHistory(String srcEntityNumber) {
        List<Map<String, Object>> records = query(SELECT_SQL, srcEntityNumber);
        for (Map<String, Object> record : records) {
            // Only srcBillIds, ruleIds and tgtBillIds end in Ids; their values are cast to String
            // and split, and the other columns pass through unchanged.
            record.replaceAll((key, value) -> key.endsWith("Ids") ? split((String) value) : value);
        }
        return records;
    }

    // 执行单参数查询，每行按列别名存为一个 Map
    public static List<Map<String, Object>> query(String sql, Object param) {
        return DB.query(DBRoute.botp, sql, new Object[] {param}, (ResultSet rs) -> {
            List<Map<String, Object>> records = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> record = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // getColumnLabel returns the alias rather than the column name, which is what
                    // puts taskId and not FTASKID into each map.
                    record.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                records.add(record);
            }
            return records;
        });
    }

    private static String join(Collection<?> values) {
        // Turns [101, 102] into "101,102"; an empty collection gives the empty string.
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private static List<String> split(String text) {
        // Null or empty text gives an empty mutable list, and "101,102" gives ["101", "102"] as
        // strings, so numeric id types are not restored.
        return text == null || text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(",")));
    }
}
