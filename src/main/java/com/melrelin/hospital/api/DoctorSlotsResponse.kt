package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

// ── Booking ─────────────────────────────────────────────────────

data class DoctorSlotsResponse(
    @SerializedName("status")              val status: String,
    @SerializedName("doctor_id")           val doctorId: Int? = null,
    @SerializedName("date")                val date: String? = null,
    @SerializedName("day")                 val day: String? = null,
    @SerializedName("fees")                val fees: Double? = 0.0,
    @SerializedName("duration")            val duration: Int? = 15,
    @SerializedName("currency_symbol")     val currencySymbol: String? = "Rs",
    @SerializedName("total_slots")         val totalSlots: Int = 0,
    @SerializedName("available_slots")     val availableSlots: Int = 0,
    @SerializedName("has_available_slots") val hasAvailableSlots: Boolean = false,
    @SerializedName("message")             val message: String? = null,
    @SerializedName("slots")               val slots: List<SlotItem> = emptyList()
)
