/*
 * The patient block of a receipt reply; phone and gender are nullable, so a reply may leave them
 * out.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class ReceiptPatient(
    @SerializedName("name") val name: String,
    @SerializedName("patient_code") val patientCode: String,
    @SerializedName("phone") val phone: String?,
    @SerializedName("gender") val gender: String?
)
