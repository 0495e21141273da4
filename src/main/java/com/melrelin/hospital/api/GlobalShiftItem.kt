package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * The id is a string because a doctor without shifts of their own gets these as DoctorShiftItems,
 * with this id as both of theirs.
 */
data class GlobalShiftItem(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String
)
