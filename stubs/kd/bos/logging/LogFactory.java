// Stand-in for the host platform's logger factory, backed by java.util.logging.
package kd.bos.logging;

import java.util.logging.*;

public final class LogFactory {
    public static Log getLog(Class<?> type) { return getLog(type.getName()); }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            // Info goes to FINE here, hidden at the default level, unlike the platform logger's
            // info level.
            public void info(String msg) { logger.fine(msg); }
            public void debug(String msg) { logger.finer(msg); }
            public void warn(String msg) { logger.warning(msg); }
            public void warn(Throwable t) { logger.log(Level.WARNING, String.valueOf(t), t); }
            public void error(String msg) { logger.severe(msg); }
            public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
        };
    }
}
