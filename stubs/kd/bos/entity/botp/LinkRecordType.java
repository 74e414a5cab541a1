// Stand-in for the host platform's link record kinds of a conversion rule.
package kd.bos.entity.botp;

public enum LinkRecordType {
    Link, OnlyCopy
}
