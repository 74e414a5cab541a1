// Stand-in for the host platform's business-data loader: reads deep copies of the bills kept by SaveServiceHelper.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> bills = SaveServiceHelper.storedBills(type.getName());
        List<DynamicObject> result = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject bill = bills.get(SaveServiceHelper.key(pk));
                if (bill != null) {
                    result.add(SaveServiceHelper.deepCopy(bill, type));
                }
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject bill = SaveServiceHelper.storedBills(entityName).get(SaveServiceHelper.key(pk));
        return bill == null ? null : SaveServiceHelper.deepCopy(bill, bill.getDataEntityType());
    }

    public static List<DynamicObject> loadAll(String entityName) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : SaveServiceHelper.storedBills(entityName).values()) {
            result.add(SaveServiceHelper.deepCopy(bill, bill.getDataEntityType()));
        }
        return result;
    }

    // No-op: the stand-in keeps references as plain values, so there is nothing to fill in.
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
