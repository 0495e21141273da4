/*
 * Gson model of a pathology reply, holding a status string and its list of PathologyReportItem
 * entries.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class PathologyResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<PathologyReportItem>
)
