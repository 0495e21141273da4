package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Like IpdItem, Gson fills this class without its constructor, so a missing key leaves null even
 * in a non-null type.
 */
data class OpdItem(
    @SerializedName("id") val id: Int,
    @SerializedName("opd_no") val opdNo: String,
    @SerializedName("date") val date: String,
    @SerializedName("doctor_name") val doctorName: String,
    @SerializedName("case_type") val caseType: String?,
    @SerializedName("symptoms") val symptoms: String?,
    @SerializedName("findings") val findings: String?,
    @SerializedName("bp") val bp: String?,
    @SerializedName("pulse") val pulse: String?,
    @SerializedName("temperature") val temperature: String?,
    @SerializedName("respiration") val respiration: String?,
    @SerializedName("height") val height: String?,
    @SerializedName("weight") val weight: String?
)
