package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

// ─── Profile ──────────────────────────────────────────────────────────────────
data class PatientProfileResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data")   val data: PatientProfile
)
