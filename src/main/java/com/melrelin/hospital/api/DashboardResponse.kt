/*
 * Wraps the dashboard body under "data" beside a string status.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class DashboardResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: DashboardData
)
