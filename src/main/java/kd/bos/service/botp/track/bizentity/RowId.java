package kd.bos.service.botp.track.bizentity;

/**
 * 行标识：表、单据、行
 */
public record RowId(Long tableId, Long billId, Long entryId) {

    public Long getBillId() {
        return billId;
    }
}
