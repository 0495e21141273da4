/*
 * Gson fills one prescribed medicine from snake_case JSON keys such as medicine_name.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Only id and medicineName are non-null; company, dosage, frequency, duration and instruction may
 * be null.
 */
data class PrescribedMedicine(
    @SerializedName("id") val id: Int,
    @SerializedName("medicine_name") val medicineName: String,
    @SerializedName("company") val company: String? = null,
    @SerializedName("dosage") val dosage: String? = null,
    @SerializedName("frequency") val frequency: String? = null,
    @SerializedName("duration") val duration: String? = null,
    @SerializedName("instruction") val instruction: String? = null,
)
