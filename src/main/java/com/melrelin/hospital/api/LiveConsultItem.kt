/*
 * Holds one consultation entry as Gson reads it, with keys mapped through @SerializedName.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * The date and joinUrl values stay unparsed strings, so callers do any date handling or link
 * opening.
 */
data class LiveConsultItem(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("date") val date: String,
    @SerializedName("duration") val duration: Int,
    @SerializedName("status") val status: String,
    @SerializedName("doctor_name") val doctorName: String,
    @SerializedName("join_url") val joinUrl: String
)
