/*
 * Gson maps a prescriptions reply's status and data list of PrescriptionItem entries.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class PrescriptionResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<PrescriptionItem>
)
