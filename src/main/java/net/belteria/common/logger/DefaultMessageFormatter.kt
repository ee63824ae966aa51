/*
 * Builds log lines from an ISO-8601 timestamp, the level name, the bracketed logger name, an
 * optional tag and the evaluated message. The throwable variants append the cause chain. The
 * message lambda runs only here, and any Exception it throws becomes a text note instead of
 * escaping.
 */
package net.belteria.common.logger

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter

object DefaultMessageFormatter : Formatter {

    override fun formatMessage(
            level: LoggingLevel,
            loggerName: String,
            msg: () -> Any?): Any =
            "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] ${try { msg().toString() } catch (e: Exception) { "Log message invocation failed: $e"}}"

    override fun formatMessage(
            level: LoggingLevel,
            loggerName: String,
            msg: () -> Any?,
            t: Throwable?): Any =
            "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] ${try { msg()
                    .toString() } catch (e: Exception) { "Log message invocation failed: $e"}}${throwableToString(t)}"

    /**
     * The string template prints a null tag as the text null.
     */
    override fun formatMessage(
            level: LoggingLevel,
            loggerName: String,
            tag: String?,
            msg: () -> Any?): Any =
            "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] $tag ${try { msg().toString() } catch (e: Exception) { "Log message invocation failed: $e"}}"

    override fun formatMessage(
            level: LoggingLevel,
            loggerName: String,
            tag: String?,
            msg: () -> Any?,
            t: Throwable?): Any =
            "${ISO8601Formatter.format(DateTime())} ${level.name}: [$loggerName] $tag ${try { msg()
                    .toString() } catch (e: Exception) { "Log message invocation failed: $e"}}${throwableToString(t)}"

    /**
     * Starts with t itself: t with message a, caused by one with message b, gives ", Caused by:
     * 'a', Caused by: 'b'". The loop stops when cur is null or reports itself as its own cause.
     */
    private fun throwableToString(t: Throwable?): String {
        if (t == null) return ""
        var cur: Throwable? = t
        var msg = ""
        while (null != cur && cur.cause != cur) {
            msg += ", Caused by: '" + cur.message + "'"
            cur = cur.cause
        }
        return msg
    }

}
