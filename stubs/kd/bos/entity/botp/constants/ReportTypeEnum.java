// Stand-in for the host platform's report module names.
package kd.bos.entity.botp.constants;

public enum ReportTypeEnum {
    push
}
