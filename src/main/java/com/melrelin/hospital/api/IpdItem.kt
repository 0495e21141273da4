/*
 * Gson fills this record from JSON by reflection: admission, discharge, vital-sign and billing
 * fields in one object. Each @SerializedName ties a camelCase property to its snake_case key, so
 * renaming a property keeps the mapping, but editing an annotation string breaks it.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Vitals and the discharged flag stay as the strings the server sends. The totals and invoice list
 * are nullable, so callers must handle null as well as zero or empty.
 */
data class IpdItem(
    @SerializedName("id") val id: Int,
    @SerializedName("ipd_no") val ipdNo: String,
    @SerializedName("admission_date") val admissionDate: String,
    @SerializedName("discharge_date") val dischargeDate: String?,
    @SerializedName("discharge_diagnosis") val dischargeDiagnosis: String?,
    @SerializedName("discharge_procedure") val dischargeProcedure: String?,
    @SerializedName("discharge_investigations") val dischargeInvestigations: String?,
    @SerializedName("discharge_treatment") val dischargeTreatment: String?,
    @SerializedName("bed") val bed: String,
    @SerializedName("doctor_name") val doctorName: String,
    @SerializedName("symptoms") val symptoms: String,
    @SerializedName("bp") val bp: String?,
    @SerializedName("pulse") val pulse: String?,
    @SerializedName("temperature") val temperature: String?,
    @SerializedName("respiration") val respiration: String?,
    @SerializedName("weight") val weight: String?,
    @SerializedName("height") val height: String?,
    @SerializedName("case_type") val caseType: String?,
    @SerializedName("discharged") val discharged: String,
    @SerializedName("total_invoices") val totalInvoices: Int? = 0,
    @SerializedName("total_invoiced_amount") val totalInvoicedAmount: Double? = 0.0,
    @SerializedName("invoices") val invoices: List<IpdInvoiceItem>? = emptyList()
)
