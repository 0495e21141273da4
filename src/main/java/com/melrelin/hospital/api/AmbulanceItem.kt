/*
 * Gson model for one ambulance bill record, mapping snake_case JSON keys onto Kotlin properties.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Only callFrom, callTo and isPaid are declared nullable. The default of false for isPaid applies
 * only when the constructor is called without that argument.
 */
data class AmbulanceItem(
    @SerializedName("id") val id: Int,
    @SerializedName("bill_no") val billNo: String,
    @SerializedName("date") val date: String,
    @SerializedName("vehicle_no") val vehicleNo: String,
    @SerializedName("vehicle_model") val vehicleModel: String,
    @SerializedName("driver_name") val driverName: String,
    @SerializedName("driver_contact") val driverContact: String,
    @SerializedName("call_from") val callFrom: String?,
    @SerializedName("call_to") val callTo: String?,
    @SerializedName("net_amount") val netAmount: Double,
    @SerializedName("paid_amount") val paidAmount: Double,
    @SerializedName("is_paid") val isPaid: Boolean? = false
)
