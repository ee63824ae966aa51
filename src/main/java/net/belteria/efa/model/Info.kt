package net.belteria.efa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Information message.
 *
 * @property additionalText additional text
 * @property affected [Affected] object
 * @property blockingType blocking type
 * @property content content
 * @property id ID of the info
 * @property image image of the info
 * @property priority priority
 * @property properties [Properties] object
 * @property providerCode provider code
 * @property subtitle subtitle of the info
 * @property timestamps [Timestamps] object
 * @property title title of the info
 * @property type type of the info
 * @property url URL of the info
 * @property urlText metadata
 * @property version metadata
 */
@Serializable
data class Info(
    val additionalText: String = "",
    val affected: Affected? = null,
    val blockingType: String = "",
    val content: String = "",
    val id: String = "",
    val image: String = "",
    val priority: String = "",
    val properties: Properties? = null,
    val providerCode: String = "",
    val subtitle: String = "",
    val timestamps: Timestamps? = null,
    val title: String = "",
    val type: String = "",
    val url: String = "",
    val urlText: String = "",
    val version: String = ""
) {
    /**
     * Replaces the generated data-class toString, so printing an Info shows only id and type.
     * Texts, properties, affected lines and stops, and timestamps never appear in the output.
     * equals, hashCode and copy still cover all sixteen constructor properties, so two unequal
     * Info objects can print identically, for example the same id and type with different content.
     * An Info built with all defaults prints as "Info(id=, type=)". Adding a property to the
     * constructor does not change this output unless it is added here as well.
     */
    override fun toString(): String = "Info(id=$id, type=$type)"

    /**
     * Object for properties of [Info].
     *
     * @property additionalLinks list of [Attachment] objects
     * @property attachments list of [Attachment] objects
     * @property disruption metadata
     * @property htmlText text of the info as HTML
     * @property infoType type of the info
     * @property publisher publisher of the info
     * @property smsText text of the info as SMS
     * @property speechText text of the info for speech
     * @property timetableChange metadata
     * @property wapText text of the info as WAP
     */
    @Serializable
    data class Properties(
        val additionalLinks: List<Attachment> = listOf(),
        val attachments: List<Attachment> = listOf(),
        val disruption: String = "",
        val htmlText: String = "",
        val infoType: String = "",
        val publisher: String = "",
        val smsText: String = "",
        val speechText: String = "",
        val timetableChange: String = "",
        val wapText: String = ""
    )

    /**
     * Object for attachments.
     *
     * @property id ID of the attachment
     * @property fileName metadata
     * @property linkTarget metadata
     * @property linkText metadata
     * @property path metadata
     * @property size metadata
     * @property subtitle subtitle of the attachment
     * @property type type of the attachment
     * @property url URL of the attachment
     * @property virtPath virtual path of the attachment
     */
    @Serializable
    data class Attachment(
        @SerialName("ID")
        val id: String = "",
        val fileName: String = "",
        val linkTarget: String = "",
        val linkText: String = "",
        val path: String = "",
        val size: Int = -1,
        val subtitle: String = "",
        val type: String = "",
        val url: String = "",
        val virtPath: String = ""
    )

    /**
     * Object for affected information.
     *
     * @property lines list of [Transportation] objects
     * @property places list of [Location] objects
     * @property stops list of [Location] objects
     */
    @Serializable
    data class Affected(
        val lines: List<Transportation> = listOf(),
        val places: List<Location> = listOf(),
        val stops: List<Location> = listOf()
    )
}
