package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * The id is a string because it is sent back with a booking, where "1" stands in when the server
 * lists no priorities.
 */
data class PriorityItem(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String
)
