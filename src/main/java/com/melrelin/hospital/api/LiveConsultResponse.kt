/*
 * Pairs a status string with the list of LiveConsultItem entries.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class LiveConsultResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<LiveConsultItem>
)
