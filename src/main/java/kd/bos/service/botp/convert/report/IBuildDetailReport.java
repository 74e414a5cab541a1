/*
 * Contract for recording source rows in the conversion report. addLinkRow registers a row, and
 * addErrorReport attaches a failure message to a row that is already registered.
 */
package kd.bos.service.botp.convert.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.ConvertReportManager;

// 源单行转换报告构建器
public interface IBuildDetailReport {
    void addLinkRow(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

    void addErrorReport(ConvertReportManager reportManager, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, String message);
}
