/*
 * Gson reads each measured test parameter into this, keeping the reported value as plain text.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class TestParameterItem(
    @SerializedName("parameter_name") val parameterName: String,
    @SerializedName("reference_range") val referenceRange: String?,
    @SerializedName("unit") val unit: String?,
    @SerializedName("pathology_report_value") val reportValue: String
)
