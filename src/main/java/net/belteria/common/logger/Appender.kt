package net.belteria.common.logger

/**
 * Where formatted log messages go.
 */
interface Appender {
    fun append(level: LoggingLevel, message: Any)
}

/**
 * Prints each message on standard output (on Android, the log).
 */
object ConsoleOutputAppender : Appender {
    override fun append(level: LoggingLevel, message: Any) = println(message)
}
