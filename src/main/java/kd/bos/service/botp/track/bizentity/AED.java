package kd.bos.service.botp.track.bizentity;

import java.util.List;

/**
 * 同步结果：新增与删除的记录
 */
public record AED<T>(List<T> addList, List<T> deleteList) {

    public List<T> getAddList() {
        return addList;
    }

    public List<T> getDeleteList() {
        return deleteList;
    }
}
