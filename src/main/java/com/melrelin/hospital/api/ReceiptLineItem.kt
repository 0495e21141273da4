/*
 * One billed line of a receipt as Gson reads it: quantity, unit price and line amount.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class ReceiptLineItem(
    @SerializedName("name") val name: String,
    @SerializedName("quantity") val quantity: Int,
    @SerializedName("unit_price") val unitPrice: Double,
    @SerializedName("amount") val amount: Double
)
