package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * One measurement of a vital sign. The vitals screen also builds these from legacy history rows,
 * with no unit, and a measurement may come without a date.
 */
data class RecordedMeasurement(
    @SerializedName("date") val date: String?,
    @SerializedName("name") val name: String,
    @SerializedName("value") val value: String,
    @SerializedName("unit") val unit: String?
)
