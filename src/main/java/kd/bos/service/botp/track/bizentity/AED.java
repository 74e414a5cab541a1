package kd.bos.service.botp.track.bizentity;

import java.util.List;

public record AED<T>(List<T> addList, List<T> deleteList) {

    public List<T> getAddList() {
        return addList;
    }

    public List<T> getDeleteList() {
        return deleteList;
    }
}
