/*
 * Forwards messages to the java.util.logging logger named "dalbelix". log without an exception and
 * info both log at INFO, warning at WARNING, and log with an exception at SEVERE with the stack
 * trace.
 */
package dalbelix.util;

import java.util.logging.Level;

public final class Logger {

    private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("dalbelix");

    private Logger() {}

    public static void log(String message) {
        logger.info(message);
    }

    public static void log(String message, Exception ex) {
        logger.log(Level.SEVERE, message, ex);
    }

    public static void info(String message) {
        logger.info(message);
    }

    public static void warning(String message) {
        logger.warning(message);
    }
}
