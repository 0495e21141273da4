/*
 * Models the lookup data used to book an appointment: required lists of doctors, specialists and
 * priorities, plus optional shifts, notice hours and terms, alongside a status and message.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class AppointmentMetaResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String? = null,
    @SerializedName("doctors") val doctors: List<DoctorItem>,
    @SerializedName("specialists") val specialists: List<SpecialistItem>,
    @SerializedName("priorities") val priorities: List<PriorityItem>,
    @SerializedName("global_shifts") val globalShifts: List<GlobalShiftItem>? = null,
    @SerializedName("reschedule_notice_hours") val rescheduleNoticeHours: Int? = 3,
    @SerializedName("terms") val terms: List<String>? = null
)
