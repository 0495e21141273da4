/*
 * Names one doctor shift by its string id, global shift id and name.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class DoctorShiftItem(
    @SerializedName("id") val id: String,
    @SerializedName("global_shift_id") val globalShiftId: String,
    @SerializedName("name") val name: String
)
