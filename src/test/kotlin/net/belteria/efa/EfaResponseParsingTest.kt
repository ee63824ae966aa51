/*
 * Parses EFA JSON texts with the response classes' parse functions, checks the fields the models
 * give, and encodes EFACoord with jsonNonstrict. Bad input is expected to make parse give null
 * rather than throw, and one bad element is expected to fail the whole response. Times are checked
 * by formatting them back with ISO8601Formatter, so every expected time is in UTC.
 */
package net.belteria.efa

import android.app.Application
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.ISO8601Formatter
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.request.StopFinderRequest
import net.belteria.efa.http.response.CoordRequestResponse
import net.belteria.efa.http.response.DepartureRequestResponse
import net.belteria.efa.http.response.StopFinderRequestResponse
import net.belteria.efa.model.EFACoord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The EFA JSON responses as the Kotlin models read them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EfaResponseParsingTest {

    /**
     * Carries keys the checks never read (unknownKey, subType), a coordinate as a two-element
     * array and one with a third element holding the height. Parsing must skip the unread keys and
     * read both coordinate forms.
     */
    private val stopFinderJson = """
        {"version": "10.2", "unknownKey": {"a": 1},
         "serverInfo": {"controllerVersion": "10.2.3", "serverID": "efa1", "calcTime": 12.5},
         "systemMessages": [{"type": "message", "module": "BROKER", "code": -8011, "text": "", "subType": "unique"}],
         "locations": [
           {"id": "de:00000:100", "name": "Musterstadt, Marktplatz", "disassembledName": "Marktplatz",
            "type": "stop", "coord": [48.5, 9.25], "matchQuality": 950, "isBest": true, "productClasses": [1, 5],
            "parent": {"id": "placeID:100", "name": "Musterstadt", "type": "locality"}},
           {"id": "poi:7", "name": "Musterstadt, Turm", "type": "poi", "coord": [48.51, 9.26, {"z": 312.0}]}
         ]}
    """

    @Test
    fun stopFinderResponseIsReadByBothResponseClasses() {
        val response = StopFinderRequestResponse.parse(stopFinderJson)!!
        assertEquals("10.2", response.version)
        assertEquals("efa1", response.serverInfo!!.serverID)
        assertEquals(12.5, response.serverInfo!!.calcTime, 0.0)
        assertEquals(-8011, response.systemMessages.single().code)
        // The stop's coord has no third element, so its height is null; the poi's array gives
        // latitude 48.51, longitude 9.26 in that order, and z 312.0.
        val (stop, poi) = response.locations
        assertEquals("Marktplatz", stop.disassembledName)
        assertEquals(EFACoord(Coordinate(48.5, 9.25), null), stop.coord)
        assertEquals("Musterstadt", stop.parent!!.name)
        assertEquals(listOf(1, 5), stop.productClasses)
        assertEquals(312.0, poi.coord!!.z!!, 0.0)
        assertEquals(9.26, poi.coord!!.lon, 0.0)
        // error stays null when the text has no error key.
        assertNull(response.error)

        // StopFinderRequest.Response reads the same text into equal locations and server info.
        val other = StopFinderRequest.Response.parse(stopFinderJson)!!
        assertEquals(response.locations, other.locations)
        assertEquals(response.serverInfo, other.serverInfo)
    }

    @Test
    fun malformedOrMissingBodyParsesToNull() {
        assertNull(StopFinderRequestResponse.parse(null))
        // A coordinate given as a string instead of an array makes the whole parse give null, not
        // a response without that location; text that is not JSON gives null as well.
        assertNull(StopFinderRequestResponse.parse("{\"locations\": [{\"coord\": \"48.5,9.25\"}]}"))
        assertNull(StopFinderRequest.Response.parse("<xml/>"))
    }

    @Test
    fun coordResponseCarriesTheServersError() {
        val response = CoordRequestResponse.parse(
            """{"error": {"message": "no coordinate given"}, "version": "10.2"}"""
        )!!
        assertEquals("no coordinate given", response.error!!.message)
        // Without a locations key the list is empty, not null.
        assertEquals(emptyList<Any>(), response.locations)
    }

    @Test
    fun departureResponseReadsStopEventsAndTheirTimes() {
        val response = DepartureRequestResponse.parse(
            """
            {"version": "10.2", "locations": [{"id": "de:00000:100", "name": "Marktplatz", "type": "stop"}],
             "stopEvents": [
               {"location": {"id": "de:00000:100:1", "name": "Gleis 1", "type": "platform"},
                "departureTimePlanned": "2024-05-01T10:15:00Z",
                "departureTimeEstimated": "2024-05-01T12:17:30+02:00",
                "isRealtimeControlled": true,
                "transportation": {"id": "x:42", "number": "42", "description": "Bahnhof - Turm",
                                   "product": {"id": 3, "class": 5, "name": "Bus"},
                                   "destination": {"name": "Turm", "type": "stop"}},
                "properties": {"platform": "1"},
                "infos": [{"id": "i1", "type": "lineInfo", "title": "Umleitung",
                           "timestamps": {"creation": "2024-04-30T08:00:00Z",
                                          "validity": [{"from": "2024-05-01T00:00:00Z", "to": "2024-05-02T00:00:00Z"}]}}]},
               {"location": {"name": "Gleis 2"}, "transportation": {"number": "7"},
                "departureTimePlanned": "2024-05-01T10:20:00.000+0000"}
             ]}
            """
        )!!
        val (first, second) = response.stopEvents
        // The planned and estimated times carry different offsets; 12:17:30+02:00 formats as
        // 10:17:30Z, two and a half minutes after the planned time.
        assertEquals("2024-05-01T10:15:00Z", ISO8601Formatter.format(first.departureTimePlanned))
        assertEquals("2024-05-01T10:17:30Z", ISO8601Formatter.format(first.departureTimeEstimated!!))
        assertEquals(true, first.isRealtimeControlled)
        // The JSON key "class" is read into productClass.
        assertEquals(5, first.transportation.product!!.productClass)
        assertEquals("Turm", first.transportation.destination!!.name)
        assertEquals("1", first.properties["platform"])
        val info = first.infos.single()
        // An info's toString shows only its id and type.
        assertEquals("Info(id=i1, type=lineInfo)", info.toString())
        assertEquals("2024-05-02T00:00:00Z", ISO8601Formatter.format(info.timestamps!!.validity.single().to))
        // An offset of +0000 without a colon and .000 milliseconds read as 10:20:00Z. This event
        // gives only a location name and a line number, and its missing estimated time stays null.
        assertEquals("2024-05-01T10:20:00Z", ISO8601Formatter.format(second.departureTimePlanned))
        assertNull(second.departureTimeEstimated)
        assertEquals("Marktplatz", response.locations.single().name)
    }

    @Test
    fun stopEventWithoutPlannedTimeFailsTheWholeResponse() {
        // The planned time is required: one stop event without it makes parse give null for the
        // whole response.
        assertNull(
            DepartureRequestResponse.parse(
                """{"stopEvents": [{"location": {}, "transportation": {}}]}"""
            )
        )
    }

    @Test
    fun efaCoordIsWrittenWithHeightOnlyWhenKnown() {
        // Without a height, EFACoord encodes as a plain [lat, lon] array; with a height, a third
        // element {"z": …} is added. Decoding that text gives back an equal EFACoord.
        assertEquals("[48.5,9.25]", jsonNonstrict.encodeToString(EFACoord(Coordinate(48.5, 9.25))))
        val withHeight = jsonNonstrict.encodeToString(EFACoord(Coordinate(48.5, 9.25), 300.0))
        assertEquals("[48.5,9.25,{\"z\":300.0}]", withHeight)
        assertEquals(EFACoord(Coordinate(48.5, 9.25), 300.0), jsonNonstrict.decodeFromString<EFACoord>(withHeight))
    }
}
