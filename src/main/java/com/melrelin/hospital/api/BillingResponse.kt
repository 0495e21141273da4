package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

// Billing
data class BillingResponse(
    @SerializedName("status") val status: String,
    @SerializedName("summary") val summary: BillingSummary,
    @SerializedName("charges") val charges: List<ChargeItem>,
    @SerializedName("transactions") val transactions: List<TransactionItem>
)
