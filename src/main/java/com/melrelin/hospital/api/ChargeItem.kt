/*
 * Describes one charge line read by Gson, pairing its type and category with a net amount.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class ChargeItem(
    @SerializedName("id") val id: Int,
    @SerializedName("date") val date: String,
    @SerializedName("charge_type") val chargeType: String,
    @SerializedName("category") val category: String,
    @SerializedName("net_amount") val netAmount: Double
)
