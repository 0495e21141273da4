/*
 * Holds one appointment as read from JSON, with each property tied to its wire key by a Gson
 * @SerializedName annotation. Besides the booking details, it carries payment figures and
 * server-given flags that say whether the appointment may be deleted, rescheduled or paid online.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Properties without a default must be passed when built in Kotlin, while the nullable ones with
 * defaults may be left out, such as rescheduleNoticeHours at 3 or liveConsult at "no".
 */
data class AppointmentItem(
    @SerializedName("id") val id: Int,
    @SerializedName("appointment_no") val appointmentNo: String,
    @SerializedName("date") val date: String,
    @SerializedName("doctor_name") val doctorName: String,
    @SerializedName("doctor_id") val doctorId: Int? = 0,
    @SerializedName("department_name") val departmentName: String,
    @SerializedName("priority") val priority: String,
    @SerializedName("appointment_status") val status: String,
    @SerializedName("message") val message: String,
    @SerializedName("source") val source: String,
    @SerializedName("amount") val amount: Double? = 0.0,
    @SerializedName("live_consult") val liveConsult: String? = "no",
    @SerializedName("is_paid") val isPaid: Boolean? = false,
    @SerializedName("paid_amount") val paidAmount: Double? = 0.0,
    @SerializedName("currency_symbol") val currencySymbol: String? = null,
    @SerializedName("can_delete") val canDelete: Boolean? = false,
    @SerializedName("can_reschedule") val canReschedule: Boolean? = false,
    @SerializedName("reschedule_notice_hours") val rescheduleNoticeHours: Int? = 3,
    @SerializedName("reschedule_locked_message") val rescheduleLockedMessage: String? = null,
    @SerializedName("can_pay_online") val canPayOnline: Boolean? = null,
)
