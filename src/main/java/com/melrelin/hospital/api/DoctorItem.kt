/*
 * Describes a doctor as Gson reads it; specialization, specialist, image, fees, duration and
 * shifts are nullable, with Kotlin defaults of null, 0.0 and 15 used when built in code.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class DoctorItem(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("specialization") val specialization: String?,
    @SerializedName("specialist") val specialist: String? = null,
    @SerializedName("image") val image: String? = null,
    @SerializedName("fees") val fees: Double? = 0.0,
    @SerializedName("duration") val duration: Int? = 15,
    @SerializedName("shifts") val shifts: List<DoctorShiftItem>? = null
)
