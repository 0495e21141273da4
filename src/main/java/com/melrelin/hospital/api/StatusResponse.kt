/*
 * Gson fills this from a status reply: status text, API version and nested hospital details.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class StatusResponse(
    @SerializedName("status")
    val status: String,

    @SerializedName("api_version")
    val apiVersion: String,

    @SerializedName("hospital")
    val hospital: HospitalDetails
)
