package net.belteria.common.util

import kotlinx.serialization.json.Json

/**
 * The JSON settings for server responses: keys this side does not know are skipped and
 * quoting is read leniently.
 */
val jsonNonstrict = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
