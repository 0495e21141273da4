/*
 * Carries just a hospital's name and currency symbol, read by Gson from the JSON keys name and
 * currency_symbol.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class HospitalMeta(
    @SerializedName("name")            val name: String,
    @SerializedName("currency_symbol") val currencySymbol: String
)
