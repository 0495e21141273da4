/*
 * Carries the reply to a payment request: a status, an optional message and an optional redirect
 * URL.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class AppointmentPaymentResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String?,
    @SerializedName("redirect_url") val redirectUrl: String?
)
