// Stands in for the hospital's server: appointment booking, slots and the billing stand-in that
// StubServer answers with, on the state StubData keeps.
package com.melrelin.hospital.stub

import com.google.gson.JsonObject
import com.melrelin.hospital.stub.StubData.Refusal
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Slots come from each doctor's shift hours cut into the doctor's duration; a slot is taken while
 * an appointment that is not cancelled holds it. Payment only ever starts here: a checkout page
 * takes no money, and only a test's markPaid settles an appointment.
 */
class StubAppointments(private val data: StubData) {

    private val clock = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
    private val notice get() = data.num(data.seed, "reschedule_notice_hours").toInt()

    private fun doctor(id: Int) = data.objects("doctors").find { data.id(it) == id } ?: throw Refusal(404, "Doctor not found.")
    private fun at(a: JsonObject) = LocalDateTime.parse(data.str(a, "date"), data.stamp)

    /** The start of every slot of the doctor's shifts, or only of those in one global shift. */
    private fun starts(doctor: JsonObject, globalShiftId: String?): List<Pair<JsonObject, LocalTime>> {
        val duration = data.num(doctor, "duration").toInt()
        return doctor.getAsJsonArray("shifts").map { it.asJsonObject }
            .filter { globalShiftId == null || data.str(it, "global_shift_id") == globalShiftId }
            .flatMap { shift ->
                val minutes = { key: String -> LocalTime.parse(data.str(shift, key)).toSecondOfDay() / 60 }
                (minutes("start")..minutes("end") - duration step duration).map { shift to LocalTime.ofSecondOfDay(it * 60L) }
            }
    }

    private fun taken(doctorId: Int, day: LocalDate, time: LocalTime, except: Int) = data.objects("appointments").any {
        data.num(it, "doctor_id").toInt() == doctorId && data.id(it) != except &&
            data.str(it, "appointment_status") != "cancelled" && at(it) == LocalDateTime.of(day, time)
    }

    fun meta() = data.obj("status" to "success", "doctors" to data.array("doctors"), "specialists" to data.array("specialists"),
        "priorities" to data.array("priorities"), "global_shifts" to data.array("global_shifts"), "reschedule_notice_hours" to notice)

    fun slots(body: JsonObject): JsonObject {
        val doctor = doctor(data.num(body, "doctor_id").toInt())
        val day = date(body)
        val duration = data.num(doctor, "duration").toLong()
        val now = LocalDateTime.now()
        val slots = starts(doctor, data.str(body, "global_shift_id")).map { (shift, time) ->
            data.obj("slot" to "${time.format(clock)} - ${time.plusMinutes(duration).format(clock)}", "time" to time.toString(),
                "is_available" to (LocalDateTime.of(day, time).isAfter(now) && !taken(data.id(doctor), day, time, 0)),
                "shift_id" to data.num(shift, "id").toInt())
        }
        val available = slots.count { it["is_available"].asBoolean }
        return data.obj("status" to "success", "doctor_id" to data.id(doctor), "date" to day.toString(),
            "day" to day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US), "fees" to data.num(doctor, "fees"),
            "duration" to duration, "currency_symbol" to data.currency(), "total_slots" to slots.size,
            "available_slots" to available, "has_available_slots" to (available > 0),
            "message" to when {
                slots.isEmpty() -> "${data.str(doctor, "name")} has no shift at the chosen time."
                available == 0 -> "Every slot on this date is booked or past."
                else -> null
            }, "slots" to slots)
    }

    private fun date(body: JsonObject) =
        runCatching { LocalDate.parse(data.str(body, "date")) }.getOrNull() ?: throw Refusal(400, "Choose a date.")

    /** The start of a slot, from "10:00 AM" or from a whole "10:00 AM - 10:20 AM". */
    private fun time(body: JsonObject) = runCatching {
        LocalTime.parse(data.str(body, "time").orEmpty().substringBefore(" - ").trim().uppercase(), clock)
    }.getOrNull() ?: throw Refusal(400, "Choose a time slot.")

    /** Refuses a time that is not one of the doctor's slots, has passed, or is held by another appointment. */
    private fun check(doctor: JsonObject, day: LocalDate, time: LocalTime, except: Int) {
        if (starts(doctor, null).none { it.second == time }) throw Refusal(400, "That time is not one of the doctor's slots.")
        if (!LocalDateTime.of(day, time).isAfter(LocalDateTime.now())) throw Refusal(400, "That slot has already passed.")
        if (taken(data.id(doctor), day, time, except)) throw Refusal(409, "That slot is already booked. Choose another.")
    }

    /** An appointment with what the app may do with it now. */
    private fun view(a: JsonObject): JsonObject {
        val open = data.str(a, "appointment_status") != "cancelled"
        val hours = Duration.between(LocalDateTime.now(), at(a)).toMinutes() / 60.0
        return a.deepCopy().apply {
            addProperty("currency_symbol", data.currency())
            addProperty("can_delete", data.str(a, "appointment_status") == "pending")
            addProperty("can_reschedule", open && hours >= notice)
            addProperty("reschedule_notice_hours", notice)
            if (open && hours in 0.0..notice.toDouble()) addProperty("reschedule_locked_message",
                "Within $notice hours of the visit only the hospital can reschedule it.")
            addProperty("can_pay_online", open && !a["is_paid"].asBoolean && data.num(a, "amount") > 0)
        }
    }

    fun list(p: JsonObject) = data.list(data.owned("appointments", p).sortedByDescending { data.str(it, "date") }.map(::view))

    fun book(p: JsonObject, body: JsonObject): JsonObject {
        val doctor = doctor(data.num(body, "doctor_id").toInt())
        val day = date(body)
        val time = time(body)
        check(doctor, day, time, 0)
        val id = data.nextId()
        val number = "APPN%04d".format(id)
        val fees = data.num(doctor, "fees")
        val priority = data.objects("priorities").let { all -> all.find { data.str(it, "id") == data.str(body, "priority") } ?: all.first() }
        data.array("appointments").add(data.obj("id" to id, "patient_id" to data.id(p), "appointment_no" to number,
            "date" to LocalDateTime.of(day, time).format(data.stamp), "doctor_id" to data.id(doctor),
            "doctor_name" to data.str(doctor, "name"), "department_name" to data.str(doctor, "specialization"),
            "specialist" to data.str(body, "specialist"), "global_shift_id" to data.str(body, "global_shift_id"),
            "priority" to data.str(priority, "name"), "appointment_status" to "pending", "message" to data.str(body, "message").orEmpty(),
            "source" to "Online", "amount" to fees, "live_consult" to (data.str(body, "live_consult") ?: "no"),
            "is_paid" to false, "paid_amount" to 0.0))
        // The consultation fee is charged on booking and shows in billing until the booking is cancelled unpaid.
        if (fees > 0) data.array("charges").add(data.obj("id" to data.nextId(), "patient_id" to data.id(p),
            "date" to LocalDate.now().toString(), "charge_type" to "appointment",
            "category" to "Consultation - ${data.str(doctor, "name")}", "net_amount" to fees, "appointment_id" to id))
        return data.ok("Appointment $number booked for ${data.str(doctor, "name")}.")
    }

    fun reschedule(p: JsonObject, body: JsonObject): JsonObject {
        val a = data.record("appointments", p, data.num(body, "appointment_id").toInt())
        if (!view(a)["can_reschedule"].asBoolean) throw Refusal(403,
            "This appointment can no longer be rescheduled. Within $notice hours only the hospital can move it.")
        val doctor = doctor(data.str(body, "doctor_id")?.toIntOrNull() ?: data.num(a, "doctor_id").toInt())
        val day = date(body)
        val time = time(body)
        check(doctor, day, time, data.id(a))
        a.addProperty("date", LocalDateTime.of(day, time).format(data.stamp))
        a.addProperty("doctor_id", data.id(doctor))
        a.addProperty("doctor_name", data.str(doctor, "name"))
        return data.ok("Appointment moved to ${a["date"].asString}.")
    }

    fun cancel(p: JsonObject, body: JsonObject): JsonObject {
        val a = data.record("appointments", p, data.num(body, "appointment_id").toInt())
        if (data.str(a, "appointment_status") != "pending") throw Refusal(400, "Only pending appointments can be cancelled.")
        a.addProperty("appointment_status", "cancelled")
        if (!a["is_paid"].asBoolean) data.owned("charges", p).filter { data.str(it, "appointment_id") == data.str(a, "id") }
            .forEach { data.array("charges").remove(it) }
        return data.ok("Appointment cancelled.")
    }

    fun gateways(p: JsonObject, appointmentId: Int): JsonObject {
        val a = view(data.record("appointments", p, appointmentId))
        if (!a["can_pay_online"].asBoolean) return data.obj("currency_symbol" to data.currency(),
            "message" to "Nothing is due online for this appointment.", "gateways" to emptyList<Any>())
        return data.obj("currency_symbol" to data.currency(), "amount" to data.num(a, "amount") - data.num(a, "paid_amount"),
            "gateways" to data.array("gateways"))
    }

    /** Starts checkout: the link leads to this server's own checkout page. */
    fun pay(p: JsonObject, body: JsonObject, root: String): JsonObject {
        val a = data.record("appointments", p, data.num(body, "appointment_id").toInt())
        val gateway = data.str(body, "gateway")
        if (!view(a)["can_pay_online"].asBoolean) throw Refusal(409, "Nothing is due online for this appointment.")
        if (data.objects("gateways").none { data.str(it, "type") == gateway }) throw Refusal(400, "Choose a payment method.")
        return data.obj("status" to "success", "message" to "Continue to checkout.",
            "redirect_url" to "${root}checkout?appointment_id=${data.id(a)}&gateway=$gateway")
    }

    /** The checkout page: it shows what is due and takes no payment. */
    fun checkoutPage(appointmentId: Int?): String {
        val a = data.objects("appointments").find { data.id(it) == appointmentId } ?: throw Refusal(404, "No such appointment.")
        return "<html><body><h1>Checkout stand-in</h1><p>Appointment ${data.str(a, "appointment_no")}: " +
            "${data.currency()} ${"%.2f".format(Locale.US, data.num(a, "amount") - data.num(a, "paid_amount"))}</p>" +
            "<p>This stand-in for the hospital's billing takes no payment and marks nothing paid.</p></body></html>"
    }

    /** Settles an appointment as the billing side would after a payment: for tests only. */
    fun markPaid(appointmentId: Int) {
        val a = data.objects("appointments").find { data.id(it) == appointmentId } ?: throw Refusal(404, "No such appointment.")
        val amount = data.num(a, "amount")
        val id = data.nextId()
        a.addProperty("is_paid", true)
        a.addProperty("paid_amount", amount)
        a.addProperty("payment_mode", "Online")
        data.array("transactions").add(data.obj("id" to id, "patient_id" to a["patient_id"],
            "transaction_id" to "TXN%04d".format(id), "date" to LocalDate.now().toString(), "amount" to amount,
            "section" to "Appointment", "payment_mode" to "Online", "note" to "Appointment ${data.str(a, "appointment_no")}"))
    }
}
