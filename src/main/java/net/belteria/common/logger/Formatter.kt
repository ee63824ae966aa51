package net.belteria.common.logger

/**
 * Turns a log call into the message that the appenders get.
 */
interface Formatter {
    fun formatMessage(level: LoggingLevel, loggerName: String, msg: () -> Any?): Any

    fun formatMessage(level: LoggingLevel, loggerName: String, msg: () -> Any?, t: Throwable?): Any

    fun formatMessage(level: LoggingLevel, loggerName: String, tag: String?, msg: () -> Any?): Any

    fun formatMessage(level: LoggingLevel, loggerName: String, tag: String?, msg: () -> Any?, t: Throwable?): Any
}
