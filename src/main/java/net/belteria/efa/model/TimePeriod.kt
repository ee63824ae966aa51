/*
 * Models a serializable time span whose two instants both go through ISO8601DateTimeSerializer, so
 * each bound reads and writes as ISO 8601 text.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

@Serializable
data class TimePeriod(
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val from: DateTime,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val to: DateTime
)
