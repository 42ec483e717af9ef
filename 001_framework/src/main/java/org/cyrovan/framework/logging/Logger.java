/*
 * Holds one slf4j logger per class and forwards each call to it. The Supplier overloads check
 * isDebugEnabled first, so building a message or a throwable costs nothing while debug is off.
 * error(Throwable), printStackTrace and printWarnStackTrace all log the throwable's message as the
 * text and attach its stack trace.
 */
package org.cyrovan.framework.logging;

import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

/**
 * 日志封装，基于slf4j
 * <p>The delegate is transient, so an object that holds a Logger can be written to JSON.</p>
 */
public final class Logger {

    private final transient org.slf4j.Logger logger;

    private Logger(Class<?> clazz) {
        this.logger = LoggerFactory.getLogger(clazz);
    }

    public static Logger newInstance(Class<?> clazz) {
        return new Logger(clazz);
    }

    public void debug(String format, Object... args) {
        // args is passed on as the varargs array, so slf4j fills the {} placeholders and treats a
        // Throwable in the last position as the exception to print.
        logger.debug(format, args);
    }

    /**
     * The message is built only when debug is enabled.
     */
    public void debug(Supplier<String> message) {
        if (logger.isDebugEnabled()) {
            logger.debug(message.get());
        }
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void error(Throwable throwable) {
        logger.error(throwable.getMessage(), throwable);
    }

    /**
     * 打印异常堆栈(error级别)
     */
    public void printStackTrace(Throwable throwable) {
        logger.error(throwable.getMessage(), throwable);
    }

    /**
     * 打印异常堆栈(warn级别)
     */
    public void printWarnStackTrace(Throwable throwable) {
        logger.warn(throwable.getMessage(), throwable);
    }

    /**
     * 打印异常堆栈(debug级别)
     */
    public void debugThrowable(Supplier<Throwable> throwable) {
        if (logger.isDebugEnabled()) {
            Throwable t = throwable.get();
            logger.debug(t.getMessage(), t);
        }
    }
}
