/* Store client stand-in: a logger, over java.util.logging. */
package oracle.kv.impl.util.sklogger;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.kv.impl.util.contextlogger.LogContext;

public class SkLogger {
    private final Logger logger;

    public SkLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    /**
     * Ignores lc here; the store client lets a log context set its own level for a request.
     */
    public boolean isLoggable(Level level, LogContext lc) {
        return logger.isLoggable(level);
    }

    public void log(Level level, String msg) {
        logger.log(level, msg);
    }

    public void logEvent(String category, Level level, String subject,
                         String message, Throwable thrown) {
        logger.log(level, category + " " + subject + ": " + message, thrown);
    }

    public void severe(String msg) {
        logger.severe(msg);
    }

    public void warning(String msg) {
        logger.warning(msg);
    }

    public void warning(String msg, LogContext lc) {
        logger.warning(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String msg, LogContext lc) {
        logger.info(msg);
    }

    public void fine(String msg) {
        logger.fine(msg);
    }

    public void fine(String msg, LogContext lc) {
        logger.fine(msg);
    }
}
