package net.belteria.common.logger

enum class LoggingLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}

object Logging {
    fun logger(name: String) = Logger(name)
}

/**
 * Writes a message at or above [Configuration.logLevel] to each of [Configuration.appenders], as
 * [Configuration.formatter] makes it. A message below that level is never built.
 */
class Logger(val name: String) {

    fun trace(msg: () -> Any?) =
        log(LoggingLevel.TRACE) { it.formatMessage(LoggingLevel.TRACE, name, msg) }

    fun error(tag: String?, t: Throwable?, msg: () -> Any?) =
        log(LoggingLevel.ERROR) { it.formatMessage(LoggingLevel.ERROR, name, tag, msg, t) }

    private inline fun log(level: LoggingLevel, message: (Formatter) -> Any) {
        if (level < Configuration.logLevel) return
        val text = message(Configuration.formatter)
        Configuration.appenders.forEach { it.append(level, text) }
    }
}
