package kd.bos.service.botp.track.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.BillCloseItem;
import kd.bos.service.botp.track.bizentity.BillTracker;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 反写的存取：BillTracker 记录（表 T_BOTP_BILLTRACKER）与源单
 */
public class BFTrackerDbService {

    private static final String SELECT_SQL = "SELECT FID, FSTABLEID, FSBILLID, FSID, FTTABLEID, FTBILLID, FTID"
            + " FROM T_BOTP_BILLTRACKER WHERE FTBILLID IN (%s)";
    private static final String INSERT_SQL = "INSERT INTO T_BOTP_BILLTRACKER"
            + " (FID, FSTABLEID, FSBILLID, FSID, FTTABLEID, FTBILLID, FTID) VALUES (?, ?, ?, ?, ?, ?, ?)";
    private static final String DELETE_SQL = "DELETE FROM T_BOTP_BILLTRACKER WHERE FID = ?";

    /**
     * 读取目标单的关联记录，限于给定的源单主表与源单
     *
     * @return 数据库行 Object[]{FID, FSTABLEID, FSBILLID, FSID, FTTABLEID, FTBILLID, FTID}
     */
    public List<Object> readBillTracker(Set<Long> sMainTableIds, Set<Long> sBillIds, Long mainTableId, Long[] billIds) {
        if (billIds.length == 0) {
            return new ArrayList<>();
        }
        String sql = String.format(SELECT_SQL, String.join(",", Collections.nCopies(billIds.length, "?")));
        return DB.query(DBRoute.botp, sql, billIds, rs -> {
            List<Object> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[7];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getLong(i + 1);
                }
                if (mainTableId.equals(getMainTableId((Long) row[4])) && sMainTableIds.contains(getMainTableId((Long) row[1]))
                        && sBillIds.contains((Long) row[2])) {
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    public BillTracker toBillTracker(Object[] row) {
        BillTracker billTracker = new BillTracker(new RowId((Long) row[1], (Long) row[2], (Long) row[3]),
                new RowId((Long) row[4], (Long) row[5], (Long) row[6]));
        billTracker.setId((Long) row[0]);
        return billTracker;
    }

    /**
     * 表所属单据的主表 id
     */
    public static Long getMainTableId(Long tableId) {
        TableDefine table = ConvertMetaServiceHelper.loadTableDefine(tableId);
        return table == null ? null : ConvertMetaServiceHelper.loadTableDefine(table.getEntityNumber(), table.getEntityNumber()).getTableId();
    }

    /**
     * 保存反写结果：源单（写入关闭状态）与 BillTracker 的增删
     */
    public void save(BFTrackerResult trackerResult) {
        for (SourceBillInfo sourceBillInfo : trackerResult.getSourceBillInfos()) {
            sourceBillInfo.getBillCloseItems().forEach(BillCloseItem::apply);
            SaveServiceHelper.save(sourceBillInfo.getHeadObjs());
        }
        for (BillTracker billTracker : trackerResult.getNewBillTrackers()) {
            RowId sId = billTracker.getSId();
            RowId tId = billTracker.getTId();
            DB.update(DBRoute.botp, INSERT_SQL, new Object[] {billTracker.getId(), sId.tableId(), sId.billId(), sId.entryId(),
                tId.tableId(), tId.billId(), tId.entryId()});
        }
        for (Long id : trackerResult.getDelBillTrackerIds()) {
            DB.update(DBRoute.botp, DELETE_SQL, new Object[] {id});
        }
    }
}
