/*
 * Response envelope pairing a status string with the decoded ambulance records.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class AmbulanceResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<AmbulanceItem>
)
