// Stand-in for the host platform's BOTP log marker class.
package kd.bos.entity.botp.log;

public class BOTPLog {
}
