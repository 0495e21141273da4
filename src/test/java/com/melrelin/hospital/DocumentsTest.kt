/*
 * Opens receipts from record screens and checks the values the dialog shows against the server's
 * figures. It also checks that a receipt lacking payment figures hides those rows. It renders a
 * receipt to PDF with a shadowed PdfDocument and shares the file through the FileProvider.
 * Finally, it downloads a patient document into the cache, shows it in PatientDocumentActivity and
 * checks that the copy is deleted when the viewer is destroyed. dialogAfter takes care of waiting
 * for dialogs that appear only after a server reply.
 */
package com.melrelin.hospital

import android.app.Dialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.ReceiptResponse
import com.melrelin.hospital.ui.OpdActivity
import com.melrelin.hospital.ui.PatientDocumentActivity
import com.melrelin.hospital.ui.PharmacyActivity
import com.melrelin.hospital.ui.RadiologyActivity
import com.melrelin.hospital.ui.view.ReceiptViewer
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/** Job 6: a record's receipt and its PDF shared, and a patient document downloaded and shown. */
class DocumentsTest : AppTest() {

    @Test
    fun receiptFromARecordShowsTheServersValues() {
        signIn()
        val a = load(PharmacyActivity::class.java)
        // The receipt dialog opens only after the server replies, so dialogAfter is what catches
        // it.
        val receipt = dialogAfter { click(rows(a)[0], "View receipt") }
        fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()
        // Subtotal, net amount and balance are all Rs320.00, the sum of the item totals 180 + 140,
        // and nothing has been paid yet.
        assertEquals(listOf("Melrelin Hospital", "UNPAID", "Receipt No: PHB0041", "Patient: Asha Verma (PT0001)",
            "Rs320.00", "Rs320.00", "Rs0.00", "Rs320.00"),
            listOf(R.id.tv_rec_hospital_name, R.id.tv_rec_status, R.id.tv_rec_number, R.id.tv_rec_patient_name,
                R.id.tv_rec_subtotal, R.id.tv_rec_net_amount, R.id.tv_rec_paid_amount, R.id.tv_rec_balance).map { text(receipt, it) })
        // Each item gives two lines: its name, then quantity, unit price and total, for example 30
        // × Rs6.00 = Rs180.00.
        assertEquals(listOf("Amlodipine 5 mg", "Qty: 30   •   Price: Rs6.00   •   Total: Rs180.00",
            "Paracetamol 500 mg", "Qty: 14   •   Price: Rs10.00   •   Total: Rs140.00"),
            texts(receipt.findViewById(R.id.ll_receipt_items)))

        // A receipt without paid amount and balance hides those rows, labels included.
        val data = (call<ReceiptResponse> { ApiClient.getReceipt("pharmacy", 41, it) } as ReceiptResponse).data
        val bare = dialogAfter { ReceiptViewer.showReceipt(a, data.copy(paidAmount = null, balance = null)) }
        listOf(R.id.tv_rec_paid_amount, R.id.tv_rec_balance).forEach {
            // The check is on the parent row, which holds both the label and the value.
            assertEquals(View.VISIBLE, (receipt.findViewById<View>(it).parent as View).visibility)
            assertEquals(View.GONE, (bare.findViewById<View>(it).parent as View).visibility)
        }
    }

    @Test
    @Config(shadows = [PdfPages::class])
    fun receiptPdfIsSharedThroughTheFileProvider() {
        signIn()
        val a = load(OpdActivity::class.java)
        val receipt = dialogAfter { click(rows(a)[0], "View receipt") }
        receipt.findViewById<View>(R.id.btn_rec_share).performClick()
        // The share goes out wrapped in a chooser, and the actual ACTION_SEND intent sits in its
        // EXTRA_INTENT.
        val share = started(a) { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", share.action to share.type)
        assertEquals("Melrelin Hospital Receipt - OPDN0012", share.getStringExtra(Intent.EXTRA_SUBJECT))
        // The stream is a content URI on the app's fileprovider authority with a receipts path,
        // for the file receipt_<number>.pdf in the cache directory.
        assertEquals("content://com.melrelin.hospital.fileprovider/receipts/receipt_OPDN0012.pdf",
            share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertTrue(File(a.cacheDir, "receipt_OPDN0012.pdf").exists())
    }

    @Test
    fun patientDocumentIsDownloadedShownAndDroppedOnClose() {
        signIn()
        val record = load(RadiologyActivity::class.java)
        click(rows(record)[0], "Open scan document")
        // The record screen passes the downloaded file's cache name in the document_file extra.
        val intent = started(record) { it.component?.className == PatientDocumentActivity::class.java.name }
        val file = File(record.cacheDir, intent.getStringExtra("document_file")!!)
        // The cached file is byte for byte the scan.png that the server serves.
        assertArrayEquals(File("stubs/scan.png").readBytes(), file.readBytes())

        val viewer = Robolectric.buildActivity(PatientDocumentActivity::class.java, intent).setup()
        await("the page") { "Attached image" in texts(viewer.get().window.decorView) }
        // Finishing and then destroying the viewer is what deletes the cached copy, which the test
        // waits for.
        viewer.get().finish()
        viewer.destroy()
        await("the cached copy to go") { !file.exists() }

        // Only a plain cached document name is opened; any other closes the viewer at once.
        val outside = Intent(intent).putExtra("document_file", "../shared_prefs/session.png")
        // A name that climbs out of the cache with ".." leaves the viewer already finishing right
        // after setup.
        assertTrue(Robolectric.buildActivity(PatientDocumentActivity::class.java, outside).setup().get().isFinishing)
    }

    /** The dialog the action opens; receipts come after a server call, so it is awaited. */
    private fun dialogAfter(action: () -> Unit): Dialog {
        // The dialog shown before the action is remembered, and the result is compared by
        // identity, so a dialog that was already open never counts as the new one.
        val before = ShadowDialog.getLatestDialog()
        action()
        await("a new dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== before } }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Robolectric has no PDF engine, so this stands in for PdfDocument's native half: a document
     * handle and plain canvases to draw pages on. The written file stays empty.
     */
    @Implements(PdfDocument::class)
    class PdfPages {
        @Implementation
        protected fun nativeCreateDocument(): Long = 1

        companion object {
            @JvmStatic
            @Implementation
            fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
                Canvas().nativeCanvasWrapper
        }
    }
}
