// Stand-in for the host platform's conversion operation kinds.
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, BeforeDraw, Draw
}
