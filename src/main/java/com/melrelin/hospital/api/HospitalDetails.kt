/*
 * Carries a hospital's name and currency symbol, plus phone, email and address that may be null,
 * read by Gson from JSON keys.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class HospitalDetails(
    @SerializedName("name")            val name: String,
    @SerializedName("currency_symbol") val currencySymbol: String,
    @SerializedName("phone")           val phone: String?,
    @SerializedName("email")           val email: String?,
    @SerializedName("address")         val address: String?
)
