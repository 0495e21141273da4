package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * The id is a string because it is compared with DoctorItem.specialist and sent back with a
 * booking.
 */
data class SpecialistItem(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String
)
