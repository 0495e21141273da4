package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * time and shiftId are optional; a slot counts as available unless stated otherwise. Every field
 * has a default, so Gson builds it through the no-argument constructor and keeps those defaults for
 * keys the server leaves out.
 */
data class SlotItem(
    @SerializedName("slot")
    val slot: String = "",

    @SerializedName("time")
    val time: String? = null,

    @SerializedName("is_available")
    val isAvailable: Boolean = true,

    @SerializedName("shift_id")
    val shiftId: Int? = null
)
