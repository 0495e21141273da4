/*
 * Gson maps a pharmacy reply's status and data list of PharmacyBillItem entries.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class PharmacyResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<PharmacyBillItem>
)
