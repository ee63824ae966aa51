package net.belteria.common.http.auth

/**
 * How a request authenticates itself: no Authorization header, or HTTP Basic.
 */
sealed class BelteriaAuth {
    object None : BelteriaAuth()

    data class Basic(val username: String, val password: String) : BelteriaAuth()
}
