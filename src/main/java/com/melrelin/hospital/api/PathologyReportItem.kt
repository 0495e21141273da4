/*
 * Gson model of one pathology test report, mapping snake_case JSON keys onto Kotlin properties and
 * nesting the test's TestParameterItem list under the parameters key.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * The JSON key date fills orderedDate, and only orderedDate and collectionDate are nullable
 * strings; isPaid is a nullable flag whose constructor default is false.
 */
data class PathologyReportItem(
    @SerializedName("id") val id: Int,
    @SerializedName("bill_no") val billNo: String,
    @SerializedName("test_name") val testName: String,
    @SerializedName("reporting_date") val reportingDate: String,
    @SerializedName("date") val orderedDate: String?,
    @SerializedName("collection_date") val collectionDate: String?,
    @SerializedName("description") val description: String,
    @SerializedName("report_id") val reportId: Int,
    @SerializedName("released") val released: Boolean,
    @SerializedName("has_file") val hasFile: Boolean,
    @SerializedName("net_amount") val netAmount: Double,
    @SerializedName("paid_amount") val paidAmount: Double,
    @SerializedName("is_paid") val isPaid: Boolean? = false,
    @SerializedName("parameters") val parameters: List<TestParameterItem>
)
