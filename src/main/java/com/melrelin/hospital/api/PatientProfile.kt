/*
 * Models a patient profile read from JSON through Gson's key mapping, where absent keys leave
 * empty strings, nulls or false, and one derived property picks a usable patient ID.
 */
package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and keys
 * missing from the JSON keep these defaults. For example, JSON carrying only {"id": 7} yields a
 * resolvedPatientId of 7, and neither key yields 0.
 */
data class PatientProfile(
    @SerializedName("patient_id")         val patientId: Int? = null,
    @SerializedName("id")                 val id: Int? = null,
    @SerializedName("patient_code")       val patientCode: String = "",
    @SerializedName("patient_name")       val patientName: String = "",
    @SerializedName("email")              val email: String? = null,
    @SerializedName("mobileno")           val phone: String? = null,
    @SerializedName("gender")             val gender: String? = null,
    @SerializedName("dob")                val dob: String? = null,
    @SerializedName("age")                val age: String? = null,
    @SerializedName("blood_group")        val bloodGroup: String? = null,
    @SerializedName("address")            val address: String? = null,
    @SerializedName("guardian_name")      val guardianName: String? = null,
    @SerializedName("known_allergies")    val knownAllergies: String? = null,
    @SerializedName("image")              val image: String? = null,
    @SerializedName("is_email_verified")  val isEmailVerified: Boolean? = false,
    @SerializedName("new_email_pending")  val newEmailPending: String? = null
) {
    /**
     * The patient's ID: `patient_id` when present, otherwise `id`, otherwise 0.
     */
    val resolvedPatientId: Int
        get() = patientId ?: id ?: 0
}
