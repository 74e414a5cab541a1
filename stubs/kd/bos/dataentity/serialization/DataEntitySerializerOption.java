// Stand-in for the host platform's data-entity serializer options (state and type flags have no effect here).
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    boolean includeDataEntityState;
    boolean includeComplexProperty = true;
    boolean includeCollectionProperty = true;
    boolean includeType = true;

    public void setIncludeDataEntityState(boolean value) { includeDataEntityState = value; }
    public void setIncludeComplexProperty(boolean value) { includeComplexProperty = value; }
    public void setIncludeCollectionProperty(boolean value) { includeCollectionProperty = value; }
    public void setIncludeType(boolean value) { includeType = value; }
}
