// Stand-in for the host platform's reference-data filler contract.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
