// Stand-in for the host platform's excess check kinds of a write-back rule.
package kd.bos.entity.botp;

public enum ExcessCheckType {
    NoCheck, Forbid, CanExcessOneTime, SelectByFormula
}
