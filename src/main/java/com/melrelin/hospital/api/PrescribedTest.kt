/*
 * Gson fills one prescribed test from its test_name and type keys.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class PrescribedTest(
    @SerializedName("test_name") val testName: String,
    @SerializedName("type") val type: String,
)
