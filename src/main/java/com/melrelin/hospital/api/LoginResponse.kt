package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Reply to "login". A failed sign-in carries no user, token or hospital, so those are nullable.
 */
data class LoginResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String?,
    @SerializedName("token") val token: String?,
    @SerializedName("user") val user: PatientProfile?,
    @SerializedName("hospital") val hospital: HospitalMeta?
)
