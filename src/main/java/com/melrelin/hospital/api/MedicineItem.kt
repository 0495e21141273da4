/*
 * Gson reads one medicine line from a server reply, with its quantity and batch number.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class MedicineItem(
    @SerializedName("name") val name: String,
    @SerializedName("quantity") val quantity: Int,
    @SerializedName("batch_no") val batchNo: String
)
