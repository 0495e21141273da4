/*
 * Loads each patient record screen after signing in and checks what it shows from the test server:
 * row texts, the empty note, the document and join buttons, the prescription dialog, billing
 * totals and pull-to-refresh. Rows are compared through their flattened texts, so most checks
 * match visible strings; view ids are named only for the buttons, the dialog fields and the
 * billing summary. The helpers load, rows, texts, click, started and await come from AppTest. The
 * empty-list test signs in as a second account, PT0002, which has none of the listed records.
 */
package com.melrelin.hospital

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melrelin.hospital.ui.AmbulanceActivity
import com.melrelin.hospital.ui.BillingActivity
import com.melrelin.hospital.ui.BloodBankActivity
import com.melrelin.hospital.ui.IpdActivity
import com.melrelin.hospital.ui.LiveConsultActivity
import com.melrelin.hospital.ui.OpdActivity
import com.melrelin.hospital.ui.PathologyActivity
import com.melrelin.hospital.ui.PatientDocumentActivity
import com.melrelin.hospital.ui.PharmacyActivity
import com.melrelin.hospital.ui.PrescriptionsActivity
import com.melrelin.hospital.ui.RadiologyActivity
import com.melrelin.hospital.ui.TimelineActivity
import com.melrelin.hospital.ui.VitalsActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 5: every record list shows the server's records, its empty note, and reloads on a pull. */
class RecordsTest : AppTest() {

    @Test
    fun listsShowTheServersRecords() {
        signIn()
        mapOf(
            OpdActivity::class.java to "OPDN0012",
            IpdActivity::class.java to "IPDN0003 · Discharged",
            PharmacyActivity::class.java to "Quantity 30 · Batch AM2231",
            RadiologyActivity::class.java to "Open scan document",
            BloodBankActivity::class.java to "BAG-1187",
            AmbulanceActivity::class.java to "KA-01-AB-1234 Van",
            VitalsActivity::class.java to "78 beats per minute",
        ).forEach { (type, text) ->
            val a = load(type)
            // The message names the screen, so a failure says which of the seven lists missed its
            // text.
            assertTrue("${type.simpleName} shows $text", rows(a).any { text in texts(it) })
            // When records are present, the empty note must be GONE, not merely hidden.
            assertEquals(View.GONE, a.findViewById<View>(R.id.tv_empty).visibility)
        }
    }

    @Test
    fun reportsAndTimelineOpenTheirDocumentsOnlyWhenTheyHaveOne() {
        signIn()
        val pathology = load(PathologyActivity::class.java)
        // Destructuring takes the first two rows: a released report and one still awaiting
        // release.
        val (released, awaiting) = rows(pathology).map(::texts)
        // The released row joins the result and its reference range with a newline inside one
        // text.
        assertTrue(released.containsAll(listOf("PATH0007 · Released", "13.2 g/dL\nReference range 12-15.5", "Open report document")))
        assertTrue("Your results will appear here when the hospital releases them." in awaiting)
        // The awaiting row has no open button, so a report without a document offers nothing to
        // open.
        assertFalse("Open report document" in awaiting)
        // The tap downloads the document and then starts the viewer; opened checks both the intent
        // and the cached file.
        click(rows(pathology)[0], "Open report document")
        assertEquals("application/pdf", opened(pathology).getStringExtra("document_mime"))

        val timeline = load(TimelineActivity::class.java)
        // Of the three timeline entries, only the first two carry an attachment.
        assertEquals(listOf(true, true, false), rows(timeline).map { "Open attachment" in texts(it) })
        click(rows(timeline)[0], "Open attachment")
        assertEquals("image/png", opened(timeline).getStringExtra("document_mime"))
    }

    @Test
    fun liveConsultJoinsOnlyALiveLink() {
        signIn()
        val a = load(LiveConsultActivity::class.java)
        // The first row is an upcoming consult with a link, and the second is a finished one.
        val (upcoming, finished) = rows(a)
        assertEquals("Blood pressure review", upcoming.findViewById<TextView>(R.id.tv_title).text)
        upcoming.findViewById<View>(R.id.btn_join).performClick()
        // Joining hands the meeting URL to whichever app handles ACTION_VIEW.
        assertEquals("https://meet.melrelin.test/room/6", started(a) { it.action == Intent.ACTION_VIEW }.dataString)
        finished.findViewById<View>(R.id.btn_join).performClick()
        // A consult without a live link starts nothing and shows only a toast.
        assertEquals("Meeting link is not available yet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pharmacyLeadsToPrescriptionsWhoseRowOpensTheDetails() {
        signIn()
        val pharmacy = load(PharmacyActivity::class.java)
        pharmacy.findViewById<View>(R.id.btn_prescriptions).performClick()
        // This checks only the launched intent; the prescriptions screen is then built separately
        // with load.
        started(pharmacy) { it.component?.className == PrescriptionsActivity::class.java.name }
        // single() fails unless there is exactly one prescription row.
        val row = rows(load(PrescriptionsActivity::class.java)).single()
        assertTrue("1 Medicines prescribed" in texts(row))
        row.performClick()
        // Tapping the row shows the details in a dialog, taken as the latest one shown.
        val details = ShadowDialog.getLatestDialog()
        assertEquals("PRESCRIPTION #3 (OPD)", details.findViewById<TextView>(R.id.tv_dialog_presc_no).text)
        assertEquals("Review in two weeks", details.findViewById<TextView>(R.id.tv_dialog_advice).text)
        assertTrue("\uD83D\uDC8A Amlodipine 5 mg" in texts(details.findViewById(R.id.layout_medicines_list)))
    }

    @Test
    fun billingShowsItsSummaryAndBothTabs() {
        signIn()
        val a = load(BillingActivity::class.java)
        // The amount due is charges minus paid: 1970.00 − 1150.00 = 820.00.
        assertEquals(listOf("Rs1970.00", "Rs1150.00", "Rs820.00"),
            listOf(R.id.tv_sum_charges, R.id.tv_sum_paid, R.id.tv_sum_due).map { a.findViewById<TextView>(it).text.toString() })
        // The charges tab shows first, with five rows.
        assertEquals(5, rows(a).size)
        assertTrue(rows(a).any { texts(it).containsAll(listOf("PATHOLOGY", "Rs450.00")) })
        // Switching tabs replaces the rows in the same list with the three transactions.
        a.findViewById<View>(R.id.btn_tab_transactions).performClick()
        assertEquals(3, rows(a).size)
        assertTrue(rows(a).any { texts(it).containsAll(listOf("TXN0002", "Card (Pathology)", "+Rs450.00")) })
    }

    @Test
    fun modulesWithoutRecordsShowTheEmptyNote() {
        // OPD, vitals, billing and the timeline are left out of this list.
        signIn("PT0002", "kiran1234")
        listOf(IpdActivity::class.java, PharmacyActivity::class.java, PathologyActivity::class.java,
            RadiologyActivity::class.java, BloodBankActivity::class.java, AmbulanceActivity::class.java,
            LiveConsultActivity::class.java, PrescriptionsActivity::class.java).forEach { type ->
            val a = load(type)
            assertEquals(type.simpleName, View.VISIBLE, a.findViewById<View>(R.id.tv_empty).visibility)
            assertTrue(rows(a).isEmpty())
        }
    }

    @Test
    fun pullToRefreshReloadsFromTheServer() {
        signIn()
        val a = load(OpdActivity::class.java)
        // The record is added after the screen has loaded, so only a reload can show it.
        server.data.array("opd").add(server.data.obj("id" to 99, "patient_id" to 1, "opd_no" to "OPDN0099",
            "date" to "2024-01-02 10:00:00", "doctor_name" to "Dr. Sara Thomas"))
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // SwipeRefreshLayout fires its listener only from a drag, so the test calls it as the drag would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A cleared refreshing flag marks the end of the reload.
        await("the reload") { !swipe.isRefreshing }
        // The second text of each row is the OPD number; the new record comes after the two
        // existing ones.
        assertEquals(listOf("OPDN0012", "OPDN0015", "OPDN0099"), rows(a).map { texts(it)[1] })
    }

    /** The document viewer a tap started once the download ended, with the downloaded file in the cache. */
    private fun opened(a: Activity): Intent = started(a) { it.component?.className == PatientDocumentActivity::class.java.name }
        .also { assertTrue(File(a.cacheDir, it.getStringExtra("document_file")!!).length() > 0) }
}
