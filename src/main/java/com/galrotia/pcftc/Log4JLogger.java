/*
 * Adapts the commons-logging Log interface onto Log4j 2. Each instance looks up the Log4j logger
 * of the given name once, when it is constructed. The level checks and the logging calls then pass
 * straight through to that logger, so the level of a log line and whether it appears are decided
 * entirely by the Log4j configuration.
 */
package com.galrotia.pcftc;

import org.apache.commons.logging.Log;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * commons-logging Log that hands every call to the Log4j 2 logger of the same name, so HttpClient
 * and Quartz log through the appenders PCFTC configures.
 */
public class Log4JLogger implements Log {
    /**
     * Resolved by name in the constructor; two instances with the same name share one Log4j
     * logger.
     */
    private final Logger logger;

    public Log4JLogger(String name) {
        logger = LogManager.getLogger(name);
    }

    /**
     * Callers can test these before building a costly message; each answer reflects the Log4j
     * level configured when it is asked.
     */
    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    public boolean isInfoEnabled() { return logger.isInfoEnabled(); }
    public boolean isWarnEnabled() { return logger.isWarnEnabled(); }
    public boolean isErrorEnabled() { return logger.isErrorEnabled(); }
    public boolean isFatalEnabled() { return logger.isFatalEnabled(); }

    /**
     * The message stays an Object and the Throwable is passed through, so Log4j formats both and
     * prints the stack trace.
     */
    public void trace(Object message) { logger.log(Level.TRACE, message); }
    public void trace(Object message, Throwable t) { logger.log(Level.TRACE, message, t); }
    public void debug(Object message) { logger.log(Level.DEBUG, message); }
    public void debug(Object message, Throwable t) { logger.log(Level.DEBUG, message, t); }
    public void info(Object message) { logger.log(Level.INFO, message); }
    public void info(Object message, Throwable t) { logger.log(Level.INFO, message, t); }
    public void warn(Object message) { logger.log(Level.WARN, message); }
    public void warn(Object message, Throwable t) { logger.log(Level.WARN, message, t); }
    public void error(Object message) { logger.log(Level.ERROR, message); }
    public void error(Object message, Throwable t) { logger.log(Level.ERROR, message, t); }
    public void fatal(Object message) { logger.log(Level.FATAL, message); }
    public void fatal(Object message, Throwable t) { logger.log(Level.FATAL, message, t); }
}
