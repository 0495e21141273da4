/*
 * Tests the rules that the appointment and notification screens follow by calling their parts
 * directly, without going through whole booking flows. It covers which checkout links the payment
 * dialog opens, which buttons an appointment row shows for each status and flag, how a slots reply
 * turns into chips and messages, how the specialist spinner filters doctors, and how unread
 * notifications are counted. Each test hosts its views in a live AppointmentsActivity.
 */
package com.melrelin.hospital

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import com.melrelin.hospital.api.AppointmentItem
import com.melrelin.hospital.api.DoctorItem
import com.melrelin.hospital.api.DoctorSlotsResponse
import com.melrelin.hospital.api.NotificationItem
import com.melrelin.hospital.api.NotificationsResponse
import com.melrelin.hospital.api.SlotItem
import com.melrelin.hospital.api.SpecialistItem
import com.melrelin.hospital.ui.AppointmentsActivity
import com.melrelin.hospital.ui.DoctorSlotsCallback
import com.melrelin.hospital.ui.view.PaymentDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the appointment and notification screens rest on. */
class AppointmentRulesTest : AppTest() {

    /**
     * Every test needs a live AppointmentsActivity as host or context, even when it calls a static
     * or an adapter directly.
     */
    private fun host() = open(AppointmentsActivity::class.java)

    @Test
    fun checkoutOpensOnlyHttpsOrLoopbackHttpOnSuccess() {
        val a = host()
        // A server of the test's own answers both the gateway list and the payment with [reply].
        var reply = ""
        // A local HttpServer on a free loopback port; its handler sends whatever reply holds at
        // request time, and length 0 means a chunked body.
        val fake = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        fake.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(reply.toByteArray()) } }
        fake.start()
        session.setServerUrl("http://127.0.0.1:${fake.address.port}/api/")
        // Runs one payment attempt with the given redirect link and status, returning the intent
        // it started, or null when none was started.
        fun checkout(url: String?, status: String = "success"): Intent? {
            reply = Gson().toJson(mapOf("status" to status, "amount" to 500.0, "redirect_url" to url,
                "gateways" to listOf(mapOf("name" to "Card", "type" to "card"))))
            // Drains intents started earlier, so the one read after payment can only come from
            // this attempt.
            while (shadowOf(a).nextStartedActivity != null) Unit
            PaymentDialog.showPaymentDialog(a, 1, "Dr. X") {}
            val d = ShadowDialog.getLatestDialog()
            await("the gateways") { d.findViewById<RadioGroup>(R.id.rg_payment_methods).childCount == 1 }
            val submit = d.findViewById<View>(R.id.btn_submit_payment)
            submit.performClick()
            // Either the dialog closes after starting checkout, or the button enables again after
            // a refusal.
            await("the payment") { !d.isShowing || submit.isEnabled }
            if (d.isShowing) assertEquals("Secure checkout is unavailable. Contact the hospital.",
                d.findViewById<TextView>(R.id.tv_no_gateways).text)
            return shadowOf(a).nextStartedActivity
        }
        try {
            // An https link opens as given, query included.
            assertEquals("https://pay.example.com/c?a=1", checkout("https://pay.example.com/c?a=1")!!.dataString)
            // Plain http passes for this host but not for the public host on the next line; a
            // javascript link, a non-success status and a null link all start nothing.
            assertEquals(Intent.ACTION_VIEW, checkout("http://10.0.2.2:8080/c")!!.action)
            assertNull(checkout("http://pay.example.com/c"))
            assertNull(checkout("javascript:alert(1)"))
            assertNull(checkout("https://pay.example.com/c", status = "pending"))
            assertNull(checkout(null))
        } finally {
            fake.stop(0)
        }
    }

    @Test
    fun rowButtonsFollowStatusAndFlags() {
        val a = host()
        // Builds one bound row for an item with the given status, pay flag, lock hint, amount and
        // paid amount; edit sets two flags at once.
        fun row(status: String, pay: Boolean?, edit: Boolean, lock: String? = null, amount: Double? = 500.0, paid: Double? = 0.0): View {
            val item = AppointmentItem(1, "APPN1", "2030-01-02 10:00:00", "Dr. X", 1, "Cardiology", "Normal", status, "",
                "Online", amount, "no", false, paid, "Rs", edit, edit, 3, lock, pay)
            // The four click handlers do nothing; only visibility and text are checked.
            val adapter = AppointmentsActivity.AppointmentsAdapter(listOf(item), {}, {}, {}, {})
            // A plain FrameLayout is enough as the parent for inflating the row.
            return adapter.onCreateViewHolder(FrameLayout(a), 0).also { adapter.onBindViewHolder(it, 0) }.itemView
        }
        fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

        // Cancelled, in either spelling and any case, hides every action whatever the flags say.
        for (status in listOf("CANCEL", "cancelled")) {
            val r = row(status, pay = true, edit = true)
            assertEquals("Cancelled", r.text(R.id.tv_status))
            assertFalse(r.shown(R.id.btn_pay_now) || r.shown(R.id.btn_reschedule) || r.shown(R.id.btn_cancel_booking) ||
                r.shown(R.id.layout_booking_actions))
        }
        // Without the server's flag, pay shows for unpaid pending only; a flag the server sends wins.
        assertTrue(row("pending", pay = null, edit = false).shown(R.id.btn_pay_now))
        assertFalse(row("approved", pay = null, edit = false).shown(R.id.btn_pay_now))
        assertFalse(row("pending", pay = false, edit = false).shown(R.id.btn_pay_now))
        assertTrue(row("approved", pay = true, edit = false).shown(R.id.btn_pay_now))
        val approved = row("approved", pay = null, edit = false, lock = "Locked")
        assertEquals("Approved", approved.text(R.id.tv_status))
        assertFalse(approved.shown(R.id.layout_booking_actions))
        assertEquals("Locked", approved.text(R.id.tv_reschedule_lock_hint))
        val pending = row("pending", pay = null, edit = true, lock = "Locked")
        assertEquals("Pending", pending.text(R.id.tv_status))
        assertTrue(pending.shown(R.id.btn_reschedule) && pending.shown(R.id.btn_cancel_booking))
        assertFalse(pending.shown(R.id.tv_reschedule_lock_hint))
        // The fee is the amount, else the paid amount, and no line when neither is positive.
        assertEquals("Fee Rs 500.00", row("approved", null, false, amount = 0.0, paid = 500.0).text(R.id.tv_item_fee))
        assertFalse(row("approved", null, false, amount = null, paid = 0.0).shown(R.id.tv_item_fee))
    }

    @Test
    fun bookedSlotsAreDisabledAndEmptyRepliesExplain() {
        val a = host()
        // Detached views are enough, since the callback only writes into them.
        val progress = ProgressBar(a)
        val none = TextView(a)
        val group = ChipGroup(a)
        var fee: Pair<Double, String>? = null
        // The fee lambda records what the callback reports, so a fee still null later shows that
        // nothing was reported.
        val callback = DoctorSlotsCallback(progress, none, { f, c -> fee = f to c }, a, group)
        // A slot whose reply leaves out is_available counts as free.
        val unstated = Gson().fromJson("""{"slot": "10:00 AM - 10:20 AM"}""", SlotItem::class.java)
        val slots = listOf(unstated, SlotItem("10:20 AM - 10:40 AM", isAvailable = false))
        callback.onSuccess(DoctorSlotsResponse("success", fees = 300.0, currencySymbol = "$", hasAvailableSlots = true, slots = slots))
        // Chips follow the reply's order: the free slot first, then the booked one.
        val (free, booked) = (0..1).map { group.getChildAt(it) as Chip }
        assertTrue(free.isEnabled && free.isCheckable)
        assertEquals("10:20 AM - 10:40 AM (Booked)", booked.text)
        // The tag keeps the bare slot text, without the "(Booked)" suffix that is shown.
        assertEquals("10:20 AM - 10:40 AM", booked.tag)
        assertFalse(booked.isEnabled || booked.isCheckable || booked.isClickable)
        assertEquals(300.0 to "$", fee)

        // Chips are cleared by hand so that the counts below reflect only what the next reply
        // adds.
        group.removeAllViews()
        fee = null
        // With hasAvailableSlots false, the server's message is shown and the slot list is
        // ignored: no chips and no fee.
        callback.onSuccess(DoctorSlotsResponse("success", hasAvailableSlots = false, message = "Every slot is booked.", slots = slots))
        assertEquals("Every slot is booked.", none.text)
        assertEquals(0, group.childCount)
        assertNull(fee)
        // A reply that claims free slots but lists none gets the built-in text.
        callback.onSuccess(DoctorSlotsResponse("success", hasAvailableSlots = true))
        assertEquals("No slot available for selected shift and date", none.text)
        // An error puts "Unable to load slots: " before the callback's message.
        callback.onError("offline")
        assertEquals("Unable to load slots: offline", none.text)
    }

    @Test
    fun specialistFilterMatchesIdsAndNamesElseShowsAll() {
        val a = host()
        // The labels below drop the "Dr. " prefix, and Cal, with no specialist name, is listed by
        // name alone.
        a.doctorsList = listOf(DoctorItem(1, "Dr. Ann", "Cardiology", "3,7"), DoctorItem(2, "Dr. Ben", "Surgery", "9"),
            DoctorItem(3, "Dr. Cal", null, "3, 7"))
        a.specialistsList = listOf(SpecialistItem("7", "Neurology"), SpecialistItem("8", "cardio"),
            SpecialistItem("5", "General Surgery"), SpecialistItem("6", "Dermatology"))
        // The lists are set before showBookDialog so its spinners are built from them.
        a.showBookDialog()
        val d = ShadowDialog.getLatestDialog()
        val doctors = d.findViewById<Spinner>(R.id.spinner_doctor)
        fun pick(position: Int): List<Any> {
            // The selection is made without animation, then the looper is idled so the selection
            // listener refills the doctor spinner.
            d.findViewById<Spinner>(R.id.spinner_specialist).setSelection(position, false)
            shadowOf(Looper.getMainLooper()).idle()
            return (0 until doctors.adapter.count).map { doctors.adapter.getItem(it) }
        }
        val all = listOf("Ann (Cardiology)", "Ben (Surgery)", "Cal")
        // An id in a comma-separated list matches, but entries are not trimmed, so "3, 7" does not.
        assertEquals(listOf("Ann (Cardiology)"), pick(1))
        // Names match either way round, ignoring case.
        assertEquals(listOf("Ann (Cardiology)"), pick(2))
        // "General Surgery" contains Ben's "Surgery", which is the name match in the other
        // direction.
        assertEquals(listOf("Ben (Surgery)"), pick(3))
        // Dermatology matches nobody, so the filter falls back to every doctor rather than an
        // empty list.
        assertEquals(all, pick(4))
        // Position 0, ahead of the four specialists, shows every doctor.
        assertEquals(all, pick(0))
    }

    @Test
    fun unreadCountCountsOnlyUnread() {
        // Three notifications with only the first read, so two are unread.
        val items = listOf(true, false, false).mapIndexed { i, read -> NotificationItem(i, "T", "M", "D", "general", read) }
        val response = NotificationsResponse("success", items)
        assertEquals(2, response.getUnreadCount())
        // isRead is mutable and recounted on each call, so marking one read drops the count to 1.
        items[1].isRead = true
        assertEquals(1, response.getUnreadCount())
    }
}
