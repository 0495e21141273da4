/*
 * Gson maps one payment record here: a numeric id beside a text transaction id, a Double amount,
 * and plain-string date, section, mode and note.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class TransactionItem(
    @SerializedName("id") val id: Int,
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("date") val date: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("section") val section: String,
    @SerializedName("payment_mode") val paymentMode: String,
    @SerializedName("note") val note: String
)
