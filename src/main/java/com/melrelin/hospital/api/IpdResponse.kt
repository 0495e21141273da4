/*
 * Pairs a status string with a list of IpdItem records.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class IpdResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<IpdItem>
)
