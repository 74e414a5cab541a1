/*
 * Reads and writes T_BOTP_BILLTRACKER, the table that links source rows to target rows, and saves
 * source bills. readBillTracker returns raw rows, which toBillTracker turns into BillTracker
 * objects for BillTrackerBuilder. save first applies pending close items and saves each source
 * bill's heads. It then inserts the new trackers and deletes the removed ones by id.
 */
package kd.bos.service.botp.track.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.BillCloseItem;
import kd.bos.service.botp.track.bizentity.BillTracker;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BFTrackerDbService {

    /**
     * This column order fixes the array layout shared by readBillTracker, toBillTracker and the
     * insert: id, then source table, bill and entry, then target table, bill and entry.
     */
    private static final String COLUMNS = "FID, FSTABLEID, FSBILLID, FSID, FTTABLEID, FTBILLID, FTID";

    // 数据库行 Object[]{COLUMNS}，限于给定的源单主表与源单
    public List<Object> readBillTracker(Set<Long> sMainTableIds, Set<Long> sBillIds, Long mainTableId, Long[] billIds) {
        // The SQL filters only on target bill ids, with one placeholder per id. The main table and
        // source filters run in Java on each fetched row.
        String sql = "SELECT " + COLUMNS + " FROM T_BOTP_BILLTRACKER WHERE FTBILLID IN ("
                + String.join(",", Collections.nCopies(billIds.length, "?")) + ")";
        return DB.query(DBRoute.botp, sql, billIds, rs -> {
            List<Object> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[7];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getLong(i + 1);
                }
                // Keeps a row only when its target table belongs to the entity of mainTableId and
                // its source table's main table and source bill id are in the given sets. Every
                // column is read as a long.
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
     * Maps any table id, for example an entry table, to the table id of the same entity's head. It
     * resolves the entity number and loads the table define using that number as both entity and
     * key.
     */
    public static Long getMainTableId(Long tableId) {
        String entityNumber = ConvertMetaServiceHelper.loadTableDefine(tableId).getEntityNumber();
        return ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber).getTableId();
    }

    public void save(BFTrackerResult trackerResult) {
        for (SourceBillInfo sourceBillInfo : trackerResult.getSourceBillInfos()) {
            // Close items are applied before the save, so their field values are part of the saved
            // heads.
            sourceBillInfo.getBillCloseItems().forEach(BillCloseItem::apply);
            SaveServiceHelper.save(sourceBillInfo.getHeadObjs());
        }
        for (BillTracker billTracker : trackerResult.getNewBillTrackers()) {
            RowId sId = billTracker.getSId();
            RowId tId = billTracker.getTId();
            // Issues one INSERT per new tracker, with the tracker's own id as FID.
            DB.update(DBRoute.botp, "INSERT INTO T_BOTP_BILLTRACKER (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {billTracker.getId(), sId.getTableId(), sId.getBillId(), sId.getEntryId(), tId.getTableId(),
                        tId.getBillId(), tId.getEntryId()});
        }
        for (Long id : trackerResult.getDelBillTrackerIds()) {
            DB.update(DBRoute.botp, "DELETE FROM T_BOTP_BILLTRACKER WHERE FID = ?", new Object[] {id});
        }
    }
}
