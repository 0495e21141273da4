package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

// ── IPD Charges ─────────────────────────────────────────────────
data class IpdInvoiceItem(
    @SerializedName("id")          val id: Int = 0,
    @SerializedName("invoice_no")  val invoiceNo: String = "",
    @SerializedName("date")        val date: String = "",
    @SerializedName("charge_name") val chargeName: String = "",
    @SerializedName("category")    val category: String = "",
    @SerializedName("charge_type") val chargeType: String? = null,
    @SerializedName("amount")      val amount: Double = 0.0,
    @SerializedName("tax")         val tax: Double? = 0.0,
    @SerializedName("net_amount")  val netAmount: Double? = 0.0
)
