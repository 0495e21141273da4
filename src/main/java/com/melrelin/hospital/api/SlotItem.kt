package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * time and shiftId are optional; a slot counts as available unless stated otherwise.
 */
data class SlotItem(
    @SerializedName("slot")
    val slot: String,

    @SerializedName("time")
    val time: String? = null,

    @SerializedName("is_available")
    val isAvailable: Boolean = true,

    @SerializedName("shift_id")
    val shiftId: Int? = null
)
