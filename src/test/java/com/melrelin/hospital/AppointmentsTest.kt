/*
 * Drives the appointments screen under Robolectric against the server held by AppTest: each test
 * signs in, opens AppointmentsActivity and waits until the list shows the patient's four bookings.
 * Helpers find rows by appointment number, pick dates through the real DatePickerDialog, read the
 * slot chips, and wait out slot loads by idling the main looper and polling the dialog's progress
 * bar. The tests then book, reschedule, cancel and pay, and check both the rows on screen and the
 * objects the server stores. Some tests edit those server objects before the screen loads, so the
 * first reply already carries the change.
 */
package com.melrelin.hospital

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.ui.AppointmentsActivity
import java.time.LocalDate
import java.util.Locale
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 7 through AppointmentsActivity and the dialogs it opens, against the stub server. */
class AppointmentsTest : AppTest() {

    /**
     * Only the rows the RecyclerView has bound, found through AppTest's shownRows.
     */
    private fun rows(a: AppointmentsActivity) = shownRows(a.findViewById(R.id.recycler_appointments))

    /**
     * first throws NoSuchElementException when no row carries that number, so a booking that is
     * absent fails the test at this lookup.
     */
    private fun row(a: AppointmentsActivity, no: String) =
        rows(a).first { it.findViewById<TextView>(R.id.tv_appoint_no).text == no }

    /**
     * Signs in first because the list is fetched for the signed-in patient, then waits for the
     * four bookings the server holds for that patient.
     */
    private fun opened(): AppointmentsActivity {
        signIn()
        return open(AppointmentsActivity::class.java).also { a -> await("the list") { rows(a).size == 4 } }
    }

    /** Picks the day in the date field's DatePickerDialog and presses OK, as the patient would. */
    private fun pickDate(field: View, day: LocalDate) {
        // Clicking the field is what opens the picker, so the latest dialog is that picker.
        field.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so monthValue is lowered by one: March (3) is passed
        // as 2.
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Every child is cast to Chip, so any other kind of view in the group would throw
     * ClassCastException.
     */
    private fun chips(group: ChipGroup) = (0 until group.childCount).map { group.getChildAt(it) as Chip }

    /** Waits for the slot load that a selection or a picked date set off, so replies cannot overlap. */
    private fun settle(d: Dialog, progress: Int) = repeat(3) {
        // One change can set off a load from each of the specialist, doctor and shift listeners,
        // and the bar hides at the first reply, so it is checked again after a pause.
        Thread.sleep(100)
        // Idling runs the callbacks already posted, so replies that have arrived are applied
        // before the bar is checked.
        shadowOf(Looper.getMainLooper()).idle()
        await("the slots") { d.findViewById<View>(progress).visibility != View.VISIBLE }
    }

    /**
     * Robolectric's one-argument setSelection calls the listener at once and again on layout, which
     * would load the slots twice; the two-argument one calls it on layout only, as a device does.
     */
    private fun select(d: Dialog, spinner: Int, position: Int) {
        d.findViewById<Spinner>(spinner).setSelection(position, false)
        settle(d, R.id.progress_slots)
    }

    /**
     * Returns the JsonObject the server keeps. Properties added to it show in the server's later
     * replies, which is how the tests change a booking before the screen loads it.
     */
    private fun appointment(id: Int) = server.data.objects("appointments").first { server.data.id(it) == id }

    @Test
    fun bookListsFiltersLoadsSlotsAndBooks() {
        val a = opened()
        a.findViewById<View>(R.id.btn_open_book).performClick()
        await("the book dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.spinner_doctor) != null }
        val d: Dialog = ShadowDialog.getLatestDialog()
        settle(d, R.id.progress_slots)
        val doctors = d.findViewById<Spinner>(R.id.spinner_doctor)
        // Before any specialist is chosen, the doctor spinner lists all three doctors.
        assertEquals(3, doctors.adapter.count)
        // "General Medicine" has id 1, which only Dr. Meera Nair's "2,1" holds.
        select(d, R.id.spinner_specialist, 1)
        // Position 1 of the specialist spinner leaves a single doctor.
        assertEquals(listOf("Meera Nair (Cardiology)"), (0 until doctors.adapter.count).map { doctors.adapter.getItem(it) })
        // APPN0001 and the other patient's APPN0005 hold 09:20 and 09:40 on that day.
        val day = LocalDate.now().plusDays(3)
        pickDate(d.findViewById(R.id.et_date), day)
        settle(d, R.id.progress_slots)
        val group = d.findViewById<ChipGroup>(R.id.chip_group_slots)
        // The same date picked twice before the main looper runs sends both requests in one idle;
        // once OkHttp has handed both replies to the main looper, each slot is listed once.
        val calls = (ApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient).dispatcher
        repeat(2) { pickDate(d.findViewById(R.id.et_date), day) }
        shadowOf(Looper.getMainLooper()).idle()
        await("both replies") { calls.runningCallsCount() == 0 }
        // This second idle runs the reply callbacks that OkHttp posted to the main looper after
        // the first idle.
        shadowOf(Looper.getMainLooper()).idle()
        // Shift position 0 shows the whole day as nine slots, even after two replies have arrived
        // for the same date.
        assertEquals(9, chips(group).size)
        select(d, R.id.spinner_shift, 1)
        // Shift position 1 narrows the list, and six of its slots can still be chosen.
        assertEquals(6, chips(group).count { it.isEnabled })
        select(d, R.id.spinner_shift, 0)
        assertEquals(9, chips(group).size)
        // Booked slots stay listed but disabled, and their text gains a "(Booked)" suffix.
        val booked = chips(group).filter { !it.isEnabled }.map { it.text.toString() }
        assertEquals(listOf("09:20 AM - 09:40 AM (Booked)", "09:40 AM - 10:00 AM (Booked)"), booked)
        // The chip at index 1 is the 09:20 slot, which cannot be checked.
        assertFalse(chips(group)[1].isCheckable)
        // The tag holds the bare time range without any suffix, so chips are found by tag rather
        // than by their text.
        chips(group).first { it.tag == "10:00 AM - 10:20 AM" }.performClick()
        d.findViewById<View>(R.id.btn_submit_book).performClick()
        // Five rows means the new booking was saved and the list was loaded again.
        await("the new row") { rows(a).size == 5 }
        val made = server.data.objects("appointments").last()
        // The chosen range "10:00 AM - 10:20 AM" is stored as the picked day plus the 24-hour
        // start time, for example 2024-05-10 10:00:00.
        assertEquals("$day 10:00:00", server.data.str(made, "date"))
        assertEquals("1", server.data.str(made, "global_shift_id"))
        assertEquals("Pending", row(a, server.data.str(made, "appointment_no")!!).findViewById<TextView>(R.id.tv_status).text)
    }

    @Test
    fun rescheduleMovesAndCancelRemovesPending() {
        // A booking without a doctor id is matched by name; a name no doctor has loads no slots.
        appointment(1).apply { addProperty("doctor_id", 0); addProperty("doctor_name", "Dr. Nobody") }
        val a = opened()
        row(a, "APPN0001").findViewById<View>(R.id.btn_reschedule).performClick()
        val unknown = ShadowDialog.getLatestDialog()
        val day = LocalDate.now().plusDays(4)
        pickDate(unknown.findViewById(R.id.et_reschedule_date), day)
        shadowOf(Looper.getMainLooper()).idle()
        // The message appears without any slot request, so idling the looper is enough to see it.
        assertEquals("Please select a doctor", unknown.findViewById<TextView>(R.id.tv_reschedule_no_slots).text)
        assertEquals(0, unknown.findViewById<ChipGroup>(R.id.chip_group_reschedule_slots).childCount)
        unknown.dismiss()
        // Now the name matches a doctor, and the list is fetched again so the row carries the new
        // values before the dialog reopens.
        appointment(1).addProperty("doctor_name", "Dr. Meera Nair")
        a.loadAppointments()
        // The reload counts as done once the SwipeRefreshLayout stops refreshing.
        await("the reload") { !a.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing }

        row(a, "APPN0001").findViewById<View>(R.id.btn_reschedule).performClick()
        val d = ShadowDialog.getLatestDialog()
        // A locale that writes other digits still sends dates the server reads.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("fa-IR"))
        try {
            pickDate(d.findViewById(R.id.et_reschedule_date), day)
            settle(d, R.id.progress_reschedule_slots)
        } finally {
            // The default locale is restored even if picking fails, so tests that run later use
            // the usual digits.
            Locale.setDefault(locale)
        }
        val group = d.findViewById<ChipGroup>(R.id.chip_group_reschedule_slots)
        chips(group).first { it.tag == "05:00 PM - 05:20 PM" }.performClick()
        d.findViewById<View>(R.id.btn_submit_reschedule).performClick()
        // "05:00 PM - 05:20 PM" is stored as the 24-hour start time 17:00:00, written with ASCII
        // digits although the date was picked under fa-IR.
        await("the move") { server.data.str(appointment(1), "date") == "$day 17:00:00" }
        await("the dialog to close") { !d.isShowing }

        row(a, "APPN0001").findViewById<View>(R.id.btn_cancel_booking).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The row shows the status capitalised, while the server stores it in lower case.
        await("the cancel") { row(a, "APPN0001").findViewById<TextView>(R.id.tv_status).text == "Cancelled" }
        assertEquals("cancelled", server.data.str(appointment(1), "appointment_status"))
        // Once a booking is cancelled, its row hides the cancel button.
        assertEquals(View.GONE, row(a, "APPN0001").findViewById<View>(R.id.btn_cancel_booking).visibility)
    }

    @Test
    fun payOpensCheckoutAndReceiptOpens() {
        signIn()
        // The controller is built here instead of through open(), so the test can pause and resume
        // this same activity later.
        val controller = Robolectric.buildActivity(AppointmentsActivity::class.java)
        val a = controller.setup().get()
        await("the list") { rows(a).size == 4 }
        row(a, "APPN0001").findViewById<View>(R.id.btn_pay_now).performClick()
        val pay = ShadowDialog.getLatestDialog()
        val methods = pay.findViewById<RadioGroup>(R.id.rg_payment_methods)
        // The payment methods come from the server, which offers two gateways.
        await("the gateways") { methods.childCount == 2 }
        pay.findViewById<View>(R.id.btn_submit_payment).performClick()
        await("checkout") { !pay.isShowing }
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The checkout page sits at the site root: the base URL without its "api/" suffix,
        // followed by checkout?appointment_id=1.
        assertTrue(started.dataString!!.startsWith(server.baseUrl.removeSuffix("api/") + "checkout?appointment_id=1"))

        // Back from the browser the list reloads, and the stand-in has taken no money.
        controller.pause().resume()
        await("the reload") { !a.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing }
        // The pay button is still shown because the server has not marked booking 1 paid.
        assertEquals(View.VISIBLE, row(a, "APPN0001").findViewById<View>(R.id.btn_pay_now).visibility)
        server.markPaid(1)
        // A new activity instance loads the list again after markPaid, and the paid row no longer
        // offers payment.
        val b = open(AppointmentsActivity::class.java)
        await("the paid row") { rows(b).size == 4 && row(b, "APPN0001").findViewById<View>(R.id.btn_pay_now).visibility == View.GONE }

        // APPN0003 is a row that shows a receipt button.
        row(b, "APPN0003").findViewById<View>(R.id.btn_view_receipt).performClick()
        await("the receipt") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_rec_number) != null }
        assertEquals("Receipt No: APPN0003", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_rec_number).text)
    }
}
