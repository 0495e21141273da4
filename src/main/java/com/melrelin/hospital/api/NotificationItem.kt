package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * isRead is a var because the notifications screen flips it locally before the server answers.
 */
data class NotificationItem(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("message") val message: String,
    @SerializedName("date") val date: String,
    @SerializedName("action_type") val actionType: String,
    @SerializedName("is_read") var isRead: Boolean
)
