/*
 * Gson model of a payment receipt: hospital and patient details, line items, totals, and an
 * optional verification link and QR image.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Kotlin code that omits items gets an empty list. The paidAmount, balance, note and doctorName
 * fields may be null. The QR field accepts either verification_qr or qr_code_base64; if both
 * appear, Gson keeps the one seen last.
 */
data class ReceiptData(
    @SerializedName("hospital") val hospital: HospitalDetails,
    @SerializedName("patient") val patient: ReceiptPatient,
    @SerializedName("receipt_no") val receiptNo: String,
    @SerializedName("date") val date: String,
    @SerializedName("section") val section: String,
    @SerializedName("payment_mode") val paymentMode: String,
    @SerializedName("status") val status: String,
    @SerializedName("items") val items: List<ReceiptLineItem> = emptyList(),
    @SerializedName("subtotal") val subtotal: Double,
    @SerializedName("discount") val discount: Double,
    @SerializedName("tax") val tax: Double,
    @SerializedName("net_amount") val netAmount: Double,
    @SerializedName("paid_amount") val paidAmount: Double?,
    @SerializedName("balance") val balance: Double?,
    @SerializedName("note") val note: String?,
    @SerializedName("doctor_name") val doctorName: String?,
    @SerializedName("verification_url") val verificationUrl: String? = null,
    @SerializedName(value = "verification_qr", alternate = ["qr_code_base64"]) val qrCodeBase64: String? = null
)
