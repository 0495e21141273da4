package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Same keys as HospitalDetails. An empty currency_symbol makes the receipt use the session's.
 */
data class ReceiptHospital(
    @SerializedName("name") val name: String,
    @SerializedName("currency_symbol") val currencySymbol: String?,
    @SerializedName("address") val address: String?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("email") val email: String?
)
