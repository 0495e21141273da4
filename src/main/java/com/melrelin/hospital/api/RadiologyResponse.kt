/*
 * Wraps a radiology API reply: a status string plus its report list.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class RadiologyResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<RadiologyReportItem>
)
