package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * type is the gateway code sent back to "pay_appointment"; name is what the patient sees.
 */
data class GatewayItem(
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String
)
