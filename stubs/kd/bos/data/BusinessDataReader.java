// Stand-in for the host platform's business-data reader; reference loading is a no-op (references stay plain values).
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {}
}
