package net.belteria.common.util.concurrent

import java.util.TimerTask

/**
 * Runs [block] every [intervalSec] seconds on a daemon thread named [name], the first time one
 * interval from now, until it returns false or [cancel] is called.
 */
class Timer(name: String, intervalSec: Double, block: () -> Boolean) {

    private val timer = java.util.Timer(name, true)

    init {
        val periodMs = (intervalSec * 1000).toLong()
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (!block()) timer.cancel()
            }
        }, periodMs, periodMs)
    }

    fun cancel() = timer.cancel()
}
