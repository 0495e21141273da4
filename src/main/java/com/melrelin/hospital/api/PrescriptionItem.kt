/*
 * Gson fills one prescription with doctor details, notes, and its medicine and test lists.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class PrescriptionItem(
    @SerializedName("id") val id: Int,
    @SerializedName("prescription_no") val prescriptionNo: String,
    @SerializedName("date") val date: String,
    @SerializedName("doctor_name") val doctorName: String,
    @SerializedName("specialization") val specialization: String?,
    @SerializedName("type") val type: String,
    @SerializedName("header_note") val headerNote: String?,
    @SerializedName("findings") val findings: String?,
    @SerializedName("footer_note") val footerNote: String?,
    @SerializedName("medicines") val medicines: List<PrescribedMedicine> = emptyList(),
    @SerializedName("tests") val tests: List<PrescribedTest> = emptyList(),
) {
    /**
     * Read-only alias that returns findings unchanged.
     */
    val findingDescription: String? get() = findings
    /**
     * Uses footerNote first and falls back to headerNote only when footerNote is null, so an empty
     * footer string still wins.
     */
    val note: String? get() = footerNote ?: headerNote
}
