/*
 * Sends location updates from one SystemLocationProviderImpl to a fixed list of listeners, and
 * offers one-shot requests through FireOnceHelper. Each one-shot helper runs its own provider,
 * delivers the first location, then stops it. The companion's runningJobs set holds the helper
 * until that first delivery.
 */
package net.belteria.common.util

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class SystemLocationProvider(
    private val listeners: List<Listener>,
    val context: Context
) {
    interface Listener {
        fun onUpdate(location: SystemLocation)
    }

    private val impl = SystemLocationProviderImpl(context) { location ->
        listeners.forEach { it.onUpdate(location) }
    }

    fun start() {
        impl.start()
    }

    fun stop() {
        impl.stop()
    }

    companion object {
        // Helpers that wait for their first location; see fireOnce.
        private val runningJobs = mutableSetOf<FireOnceHelper>()

        fun fireOnce(context: Context, callback: (SystemLocation) -> Unit) {
            FireOnceHelper(context) { helper, location ->
                callback(location)

                synchronized(runningJobs) {
                    runningJobs.remove(helper)
                }
            }.also() {
                // The helper is added before start, so it is already in the set when its callback
                // removes it.
                synchronized(runningJobs) {
                    runningJobs.add(it)
                }
                it.start()
            }
        }

        suspend fun fireOnceSuspend(context: Context): SystemLocation {
            return suspendCoroutine { continuation ->
                FireOnceHelper(context) { helper, location ->
                    continuation.resume(location)

                    synchronized(runningJobs) {
                        runningJobs.remove(helper)
                    }
                }.also() {
                    synchronized(runningJobs) {
                        runningJobs.add(it)
                    }
                    it.start()
                }
            }
        }
    }

    private class FireOnceHelper(
        var context: Context,
        var callback: ((FireOnceHelper, SystemLocation) -> Unit)?
    ) : Listener {
        private var systemLocationProvider: SystemLocationProvider? = null

        fun start() {
            systemLocationProvider = SystemLocationProvider(listOf(this), context)
            systemLocationProvider?.start()
        }

        fun stop() {
            systemLocationProvider?.stop()
        }

        override fun onUpdate(location: SystemLocation) {
            // Clearing the callback before stop means any update that arrives while the provider
            // is shutting down is ignored.
            callback?.invoke(this, location)
            callback = null
            stop()
        }
    }
}
