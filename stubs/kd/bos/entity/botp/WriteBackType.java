// Stand-in for the host platform's write-back kinds: how a value is put onto the source field.
package kd.bos.entity.botp;

public enum WriteBackType {
    Cover, Add, Lessen
}
