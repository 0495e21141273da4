/*
 * Holds a notifications reply; the unread count recounts the list on every call, so local isRead
 * changes count at once.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class NotificationsResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<NotificationItem>
) {
    /** The number of loaded notifications not yet read. */
    fun getUnreadCount(): Int = data.count { !it.isRead }
}
