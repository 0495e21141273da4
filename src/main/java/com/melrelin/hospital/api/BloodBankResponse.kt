package com.melrelin.hospital.api

import com.google.gson.annotations.SerializedName

// Blood Bank
data class BloodBankResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<BloodBankItem>
)
