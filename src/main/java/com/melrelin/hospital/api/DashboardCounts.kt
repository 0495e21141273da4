/*
 * Holds integer counts, one per category, that Gson reads from the dashboard JSON, each property
 * bound to its key by SerializedName, so blood_bank becomes bloodBank.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class DashboardCounts(
    @SerializedName("opd") val opd: Int,
    @SerializedName("ipd") val ipd: Int,
    @SerializedName("appointments") val appointments: Int,
    @SerializedName("pharmacy") val pharmacy: Int,
    @SerializedName("pathology") val pathology: Int,
    @SerializedName("radiology") val radiology: Int,
    @SerializedName("blood_bank") val bloodBank: Int,
    @SerializedName("ambulance") val ambulance: Int
)
