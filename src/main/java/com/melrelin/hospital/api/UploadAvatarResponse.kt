/*
 * Gson reads the avatar upload reply here; message and image URL can be null.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class UploadAvatarResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null
)
