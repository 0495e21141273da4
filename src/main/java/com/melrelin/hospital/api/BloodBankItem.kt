/*
 * Maps one blood bank record read by Gson, with money amounts as doubles and volume allowed to be
 * null.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Not every parameter has a default, so Gson builds this without running the false default, and a
 * missing is_paid key leaves isPaid null.
 */
data class BloodBankItem(
    @SerializedName("id") val id: Int,
    @SerializedName("bill_no") val billNo: String,
    @SerializedName("date") val date: String,
    @SerializedName("blood_group") val bloodGroup: String,
    @SerializedName("product_name") val productName: String,
    @SerializedName("bag_no") val bagNo: String,
    @SerializedName("volume") val volume: String?,
    @SerializedName("donor_name") val donorName: String,
    @SerializedName("net_amount") val netAmount: Double,
    @SerializedName("paid_amount") val paidAmount: Double,
    @SerializedName("is_paid") val isPaid: Boolean? = false
)
