package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

// Base Response
data class BaseResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String? = null
)
