/*
 * Wraps a receipt reply: its status string and the ReceiptData body.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class ReceiptResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: ReceiptData
)
