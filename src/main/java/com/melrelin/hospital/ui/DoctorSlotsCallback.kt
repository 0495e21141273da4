package com.melrelin.hospital.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.melrelin.hospital.MelrelinHospitalApp
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.DoctorSlotsResponse

/**
 * Fills the slot chip group from a DoctorSlotsResponse and reports the fee through onFeesUpdated,
 * which may be null. Each new callback marks itself in the chip group's tag as the latest request,
 * and a reply to any earlier request is dropped, so the list shows only the last choice.
 */
class DoctorSlotsCallback(
    private val progressBar: ProgressBar,
    private val tvNoSlots: TextView,
    private val onFeesUpdated: ((Double, String) -> Unit)?,
    private val activity: AppointmentsActivity,
    private val chipGroup: ChipGroup
) : ApiClient.ApiCallback<DoctorSlotsResponse> {
    init {
        chipGroup.tag = this
    }

    override fun onSuccess(result: DoctorSlotsResponse) {
        if (chipGroup.tag !== this) return
        progressBar.visibility = View.GONE
        val slots = result.slots
        // An empty list and a false hasAvailableSlots both stop here, before any fee is reported
        // or chip added.
        if (slots.isEmpty() || !result.hasAvailableSlots) {
            tvNoSlots.visibility = View.VISIBLE
            tvNoSlots.text = if (!result.message.isNullOrEmpty()) result.message else "No slot available for selected shift and date"
            return
        }
        // The currency comes from the session and falls back to "Rs" when that is empty. A missing
        // fee becomes 0.0.
        val fallbackCurrency = MelrelinHospitalApp.instance.sessionManager.getCurrencySymbol().ifEmpty { "Rs" }
        onFeesUpdated?.invoke(result.fees ?: 0.0, result.currencySymbol ?: fallbackCurrency)
        tvNoSlots.visibility = View.GONE
        // Chips are only appended here: loadDoctorSlots clears chipGroup before each request, and
        // only the latest request's reply gets this far.
        for (item in slots) {
            val chip = Chip(activity)
            chip.text = (if (item.isAvailable) item.slot else item.slot + " (Booked)")
            // The tag holds the bare slot text, without the " (Booked)" suffix.
            chip.tag = item.slot
            // Booked slots stay listed but cannot be checked, tapped or enabled, and are drawn at
            // half alpha.
            chip.isCheckable = item.isAvailable
            chip.isEnabled = item.isAvailable
            chip.isClickable = item.isAvailable
            if (!item.isAvailable) {
                chip.alpha = 0.5f
            }
            chipGroup.addView(chip)
        }
    }

    override fun onError(error: String) {
        if (chipGroup.tag !== this) return
        progressBar.visibility = View.GONE
        tvNoSlots.visibility = View.VISIBLE
        tvNoSlots.text = "Unable to load slots: $error"
    }
}
