package kd.bos.service.botp.track.bizentity;

public record RowId(Long tableId, Long billId, Long entryId) {

    public Long getBillId() {
        return billId;
    }
}
