// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void debug(String msg);

    void warn(String msg);

    void warn(Throwable t);

    void error(String msg);

    void error(Throwable t);
}
