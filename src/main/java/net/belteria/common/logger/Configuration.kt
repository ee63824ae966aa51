/*
 * Holds the global logging settings (level, appender set and formatter), each in an
 * AtomicReference so readers see the latest value without locking. The defaults are INFO, the
 * console appender alone, and DefaultMessageFormatter.
 */
package net.belteria.common.logger

import java.util.concurrent.atomic.AtomicReference
import net.belteria.common.util.concurrent.freeze

object Configuration {

    private val atomicLogLevel = AtomicReference(LoggingLevel.INFO)

    private val atomicAppenders = AtomicReference(
            setOf<Appender>(ConsoleOutputAppender))

    private val atomicFormatter = AtomicReference<Formatter>(
            DefaultMessageFormatter)

    var logLevel: LoggingLevel
        get() = atomicLogLevel.get()
        set(logLevel) {
            atomicLogLevel.set(logLevel)
        }

    val appenders: Set<Appender>
        get() = atomicAppenders.get() // read-only implicitly thanks to kotlin

    /**
     * Synchronized because the get followed by set is not atomic; without it, two concurrent adds
     * could each drop the other's appender. Adding an appender that is already present leaves the
     * set equal.
     */
    @Synchronized
    fun addAppender(appender: Appender) {
        val newSets = atomicAppenders.get() + appender
        atomicAppenders.set(newSets.freeze())
    }

    @Synchronized
    fun removeAppender(appender: Appender) {
        val newSets = atomicAppenders.get() - appender
        atomicAppenders.set(newSets.freeze())
    }

    var formatter: Formatter
        get() = atomicFormatter.get()
        set(formatter) {
            atomicFormatter.set(formatter)
        }
}
