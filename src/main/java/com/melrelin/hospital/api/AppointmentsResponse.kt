package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

// Appointments
data class AppointmentsResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<AppointmentItem>
)
