/*
 * A status and an optional message, as Gson reads them from a reply.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class RegisterResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String?
)
