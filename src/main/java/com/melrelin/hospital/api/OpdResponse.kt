/*
 * Gson model of an OPD reply, holding a status string and its list of OpdItem entries.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class OpdResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<OpdItem>
)
