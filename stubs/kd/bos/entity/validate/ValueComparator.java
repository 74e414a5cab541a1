// Stand-in for the host platform's empty-value check of a field: compareValue is true for an empty value.
package kd.bos.entity.validate;

public interface ValueComparator {
    boolean compareValue(Object value);
}
