// Stand-in for the host platform's field mapping kinds.
package kd.bos.entity.botp;

public enum FieldConvertType {
    SourceField, Formula, Const
}
