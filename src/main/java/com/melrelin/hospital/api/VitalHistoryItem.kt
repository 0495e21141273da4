/*
 * Gson model of one entry in a vitals history, with every vital kept as the string the server
 * sends.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Unlike the other fields, measurements has no SerializedName and defaults to null.
 */
data class VitalHistoryItem(
    @SerializedName("date")         val date: String,
    @SerializedName("bp")           val bp: String,
    @SerializedName("pulse")        val pulse: String,
    @SerializedName("temperature")  val temperature: String,
    @SerializedName("respiration")  val respiration: String,
    @SerializedName("weight")       val weight: String,
    @SerializedName("height")       val height: String,
    val measurements: List<RecordedMeasurement>? = null
)
