/*
 * Gson model of a vitals reply: status text, history entries, and an optional list of recorded
 * measurements.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class VitalsResponse(
    @SerializedName("status")       val status: String,
    @SerializedName("history")      val history: List<VitalHistoryItem>,
    @SerializedName("measurements") val measurements: List<RecordedMeasurement>?
)
