/*
 * Groups optional creation, modification, availability and validity times for serialization,
 * reusing TimePeriod for the spans.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Every property has a default, so any of them may be left out of decoded input; a missing
 * validity becomes an empty list, not null.
 */
@Serializable
data class Timestamps(
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val creation: DateTime? = null,

    @Serializable(with = ISO8601DateTimeSerializer::class)
    val lastModification: DateTime? = null,

    val availability: TimePeriod? = null,

    val validity: List<TimePeriod> = emptyList()
)
