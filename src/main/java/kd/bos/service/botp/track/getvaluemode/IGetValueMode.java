/*
 * Evaluates a value against the row bound to a RowDataModel. The overloads taking ReplaceVerValue
 * let the caller adjust each variable's value before it is used.
 */
package kd.bos.service.botp.track.getvaluemode;

import java.util.List;

import kd.bos.entity.formula.RowDataModel;

public interface IGetValueMode {

    List<FieldVariable> getVars();

    Object getValue(RowDataModel rowDataModel);

    boolean batchPreCall(RowDataModel rowDataModel);

    Object getValue(RowDataModel rowDataModel, ReplaceVerValue replaceFunc);

    boolean batchPreCall(RowDataModel rowDataModel, ReplaceVerValue replaceFunc);
}
