// Stand-in for the host platform's field validator contract.
package kd.bos.entity.validate;

public interface IValidatorHanlder {
    ValueComparator getValueComparator();
}
