/*
 * Models the dashboard payload Gson maps by SerializedName keys: patient name and code, currency
 * symbol, nested counts and billing summary, recent visits, plus nullable feature flags, vitals
 * snapshot and unread count defaulting to 0.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

data class DashboardData(
    @SerializedName("patient_name") val patientName: String,
    @SerializedName("patient_code") val patientCode: String,
    @SerializedName("currency_symbol") val currencySymbol: String,
    @SerializedName("counts") val counts: DashboardCounts,
    @SerializedName("billing_summary") val billingSummary: BillingSummary,
    @SerializedName("recent_visits") val recentVisits: List<RecentVisit>,
    @SerializedName("features") val features: Map<String, Boolean>?,
    @SerializedName("vitals_snapshot") val vitalsSnapshot: VitalHistoryItem?,
    @SerializedName("unread_notifications") val unreadNotifications: Int? = 0
)
