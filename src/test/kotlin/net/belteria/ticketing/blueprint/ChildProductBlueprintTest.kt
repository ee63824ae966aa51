/*
 * Decodes a ChildProductBlueprint with jsonNonstrict from the shop's capitalised keys, then
 * encodes it again.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import net.belteria.common.util.jsonNonstrict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A child product blueprint as the shop's JSON gives it. */
class ChildProductBlueprintTest {

    @Test
    fun blueprintReadsDescriptionsAsObjectOrJsonTextAndKeepsDefaults() {
        val blueprint = jsonNonstrict.decodeFromString(
            ChildProductBlueprint.serializer(),
            """
            {"Name": null, "Description": {"de": "Einzelfahrt", "en": "Single ride"},
             "ShortDescription": "{\"de\": \"EF\"}", "PriceLevel": ["1", null], "Price": 2.5,
             "Persons": [1], "CreditRestrictions": {"MaxCredit": 10}, "JpOnly": true, "Extra": 1}
            """
        )
        // EfaId is absent from the JSON, so it keeps its default; Name, given as null, stays null;
        // the Extra key is tolerated.
        assertEquals("", blueprint.efaId)
        assertNull(blueprint.name)
        assertEquals(mapOf("de" to "Einzelfahrt", "en" to "Single ride"), blueprint.description)
        // ShortDescription arrives as JSON text inside a string and is read into the same map form
        // as the Description object; PriceLevel keeps its null element.
        assertEquals(mapOf("de" to "EF"), blueprint.shortDescription)
        assertEquals(listOf("1", null), blueprint.priceLevels)
        assertEquals(true, blueprint.jpOnly)

        val written = Json.parseToJsonElement(jsonNonstrict.encodeToString(ChildProductBlueprint.serializer(), blueprint))
        // Once encoded, ShortDescription is an object again, not text; trim strips the quotes
        // around the JSON string value.
        assertEquals("EF", written.jsonObject["ShortDescription"]!!.jsonObject["de"].toString().trim('"'))
    }
}
