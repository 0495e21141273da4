package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

// Payment Gateways Response
data class PaymentGatewaysResponse(
    @SerializedName("currency_symbol") val currencySymbol: String?,
    @SerializedName("amount") val amount: Double?,
    @SerializedName("message") val message: String?,
    @SerializedName("gateways") val gateways: List<GatewayItem>?
)
