// Stand-in for the host platform's business-data loader: reads deep copies of the bills kept by SaveServiceHelper.
package kd.bos.servicehelper;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> bills = SaveServiceHelper.storedBills(type.getName());
        return Arrays.stream(pks).map(pk -> bills.get(SaveServiceHelper.key(pk))).filter(Objects::nonNull)
                .map(bill -> SaveServiceHelper.deepCopy(bill, type)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject bill = SaveServiceHelper.storedBills(entityName).get(SaveServiceHelper.key(pk));
        return bill == null ? null : SaveServiceHelper.deepCopy(bill, bill.getDataEntityType());
    }

    public static List<DynamicObject> loadAll(String entityName) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : SaveServiceHelper.storedBills(entityName).values()) result.add(SaveServiceHelper.deepCopy(bill, bill.getDataEntityType()));
        return result;
    }

    /**
     * Empty in this stub, so reference fields stay as loaded, whereas the platform fills in the
     * referenced data.
     */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {}
}
