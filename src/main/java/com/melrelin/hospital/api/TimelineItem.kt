/*
 * Gson maps one timeline entry here; the date stays a server string, and the document link and
 * file flag may be null.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class TimelineItem(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("timeline_date") val date: String,
    @SerializedName("description") val description: String,
    @SerializedName("document") val documentUrl: String?,
    @SerializedName("has_file") val hasFile: Boolean?
)
