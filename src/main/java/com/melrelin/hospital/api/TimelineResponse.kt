/*
 * Wraps a status string and the list of timeline entries Gson reads.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class TimelineResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<TimelineItem>
)
