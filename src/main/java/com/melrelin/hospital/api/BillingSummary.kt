/*
 * Holds the three billing totals that Gson reads from the summary object's snake_case keys.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class BillingSummary(
    @SerializedName("total_charges") val totalCharges: Double,
    @SerializedName("total_paid") val totalPaid: Double,
    @SerializedName("balance_due") val balanceDue: Double
)
