/*
 * Checks three record rules through the app's own classes: how RecordCard.date formats or falls
 * back on a stored timestamp, how the vitals screen merges measurement rows into dated cards, and
 * which document downloads ApiClient keeps or refuses. The vitals test adds its rows to
 * server.data before signing in and loading the screen, so the screen's first fetch already sees
 * them. The download test first uses the test server, then points the session at a local
 * HttpServer whose replies are picked by the requested id, and stops that server in finally.
 */
package com.melrelin.hospital

import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.ui.VitalsActivity
import com.melrelin.hospital.ui.view.RecordCard
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the record screens rest on: record dates, the vitals merge and the document download checks. */
class RecordRulesTest : AppTest() {

    @Test
    fun recordDatesFormatOrFallBack() {
        // A missing, blank or all-zero stamp gives the empty string, not an exception.
        listOf(null, "  ", "0000-00-00 00:00:00").forEach { assertEquals("", RecordCard.date(it)) }
        assertEquals("5 Mar 2024", RecordCard.date("2024-03-05"))
        // Seconds are dropped and the 24-hour clock becomes 12-hour: 14:07:09 gives 2:07 PM.
        assertEquals("5 Mar 2024, 2:07 PM", RecordCard.date("2024-03-05 14:07:09"))
        // A leading space, the ISO T separator and fractional seconds with Z all give the same
        // result as the plain stamp.
        assertEquals("5 Mar 2024, 2:07 PM", RecordCard.date(" 2024-03-05T14:07:09.000Z"))
        // Under sixteen characters a partial time is dropped; what strict parsing refuses comes back trimmed.
        assertEquals("5 Mar 2024", RecordCard.date("2024-03-05 14"))
        assertEquals("2024-02-30", RecordCard.date("2024-02-30 "))
        assertEquals("next week", RecordCard.date(" next week "))
    }

    @Test
    fun vitalsMergeAliasesUnitsAndDuplicatesByDate() {
        // Eight days back places these rows on the first card, ahead of the card dated thirty days
        // back.
        val day = LocalDate.now().minusDays(8).toString()
        val measurements = server.data.array("measurements")
        // The rows mix an alias (bp), a padded name, two spellings of weight, spelled-out and
        // cut-short units and a blank glucose value; the blank value is left out of the first
        // card, and weight shows once as 63 kg.
        listOf(listOf("bp", "128/84", ""), listOf(" Temp ", "98.4", "Fahrenheit"), listOf("Weight", "63", "kilograms"),
            listOf("weight", "63", "kg"), listOf("Heart rate", "78", "beats per"), listOf("Glucose", " ", "mg/dL")
        ).forEach { (name, value, unit) ->
            measurements.add(server.data.obj("patient_id" to 1, "date" to day, "name" to name, "value" to value, "unit" to unit))
        }
        // With no date key, this row forms the last card, headed "Measurement date unavailable".
        measurements.add(server.data.obj("patient_id" to 1, "name" to "Glucose", "value" to "110", "unit" to "mg/dL"))
        signIn()
        // Each card becomes its list of texts, whose first entry is the date heading.
        val cards = rows(load(VitalsActivity::class.java)).map(::texts)
        assertEquals(listOf(RecordCard.date(day), RecordCard.date(LocalDate.now().minusDays(30).toString()),
            "Measurement date unavailable"), cards.map { it[0] })
        // Measurements come first, then the history row's fields not already given; a unit wins over none.
        assertEquals(listOf("Measurements", "SpO2", "98 %", "Pulse", "78 beats per minute", "Blood pressure", "128/84",
            "Temperature", "98.4 °F", "Weight", "63 kg", "Respiration", "16", "Height", "162"), cards[0].drop(1))
        // The undated card ends with the glucose name and its value joined to its unit.
        assertEquals(listOf("Glucose", "110 mg/dL"), cards[2].takeLast(2))
    }

    @Test
    fun documentDownloadsRefuseOtherTypesAndOversizeBodies() {
        signIn()
        val cache = MelrelinHospitalApp.instance.cacheDir
        // Every refused download, whether for its type or its size, gives this one message.
        val refused = "Could not open the document. It may be unavailable."
        fun download(type: String, id: Int) =
            call<Pair<File, String>> { ApiClient.downloadPatientDocument(MelrelinHospitalApp.instance, type, id, it) }
        // A document type outside the accepted ones gets its own message.
        assertEquals("Document unavailable.", download("opd", 12))
        // A success yields the cached file paired with its MIME type; its bytes must equal the PDF
        // on disk.
        val (file, type) = download("pathology", 70) as Pair<*, *>
        assertEquals("application/pdf", type)
        assertArrayEquals(File("stubs/report.pdf").readBytes(), (file as File).readBytes())
        assertEquals(refused, download("pathology", 80))

        // A server of the test's own sends what the stand-in never does: a type with parameters, a
        // page, a body declared over 15 MB, and one that only grows past it while it streams.
        val limit = 15L * 1024 * 1024
        // Port 0 lets the system choose a free port, which is read back from local.address.
        val local = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        local.createContext("/") { exchange ->
            exchange.use {
                // The id from the query string indexes the lists below: 0 is a PNG whose type has
                // a parameter, 1 is an HTML page, 2 declares limit + 1 bytes, and 3 streams past
                // the limit.
                val id = it.requestURI.query.substringAfter("id=").toInt()
                it.responseHeaders.set("Content-Type", listOf("image/png; charset=binary", "text/html", "image/png", "image/jpeg")[id])
                // In com.sun.net.httpserver a length of 0 means chunked encoding with no declared
                // size, so reply 3 shows its size only while its body arrives.
                it.sendResponseHeaders(200, listOf(4L, 4L, limit + 1, 0L)[id])
                // The limit is 15,728,640 bytes, so reply 3 writes 15,728,641; reply 2 declares
                // that size but writes nothing.
                it.responseBody.write(ByteArray(if (id == 3) limit.toInt() + 1 else if (id < 2) 4 else 0))
            }
        }
        local.start()
        session.setServerUrl("http://127.0.0.1:${local.address.port}/api/")
        try {
            // The parameter after the semicolon is stripped, leaving the bare image/png.
            assertEquals("image/png", (download("radiology", 0) as Pair<*, *>).second)
            (1..3).forEach { assertEquals("reply $it", refused, download("radiology", it)) }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            local.stop(0)
        }
        // Only the two accepted documents are left in the cache; a refused stream leaves no part behind.
        assertEquals(2, cache.list()!!.count { it.startsWith("patient-document-") })
    }
}
