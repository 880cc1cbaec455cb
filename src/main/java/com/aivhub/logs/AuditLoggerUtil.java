package com.aivhub.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the audit messages of the data layer through the application's logging. The first code
 * names the area, the second the level: 2 is an error, 4 a warning, anything else information.
 */
public class AuditLoggerUtil {

    public static void log(int code, int level, Class<?> source, String message, String traceid, String deptCode, Throwable error) {
        // A null class falls back to this utility's own logger name.
        log(code, level, source != null ? source.getName() : AuditLoggerUtil.class.getName(), message, traceid, deptCode, error);
    }

    public static void log(int code, int level, String sourceClassName, String message, String traceid, String deptCode, Throwable error) {
        Logger logger = LoggerFactory.getLogger(sourceClassName != null ? sourceClassName : AuditLoggerUtil.class.getName());
        // Null ids print as "null"; the throwable, if any, is logged with its stack trace at the
        // chosen level.
        String text = "[" + code + "] [trace " + traceid + "] [dept " + deptCode + "] " + message;
        if (level == 2) {
            logger.error(text, error);
        } else if (level == 4) {
            logger.warn(text, error);
        } else {
            logger.info(text, error);
        }
    }
}
