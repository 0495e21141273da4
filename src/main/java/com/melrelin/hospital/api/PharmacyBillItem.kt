package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

// Pharmacy Bills
data class PharmacyBillItem(
    @SerializedName("id") val id: Int,
    @SerializedName("bill_no") val billNo: String,
    @SerializedName("date") val date: String,
    @SerializedName("doctor_name") val doctorName: String,
    @SerializedName("net_amount") val netAmount: Double,
    @SerializedName("paid_amount") val paidAmount: Double,
    @SerializedName("balance") val balance: Double,
    @SerializedName("is_paid") val isPaid: Boolean? = false,
    @SerializedName("medicines") val medicines: List<MedicineItem>
)
