/*
 * Narrows the doctor spinner to the chosen specialist and then reloads the slots. Position 0
 * restores the full doctor list. Any other position maps to specialistsList at position minus one,
 * so the spinner is expected to hold one leading all-doctors entry followed by the specialists in
 * list order. Either the filtered list or the full list goes to updateDoctorSpinner, and
 * triggerSlotReload runs after both branches.
 */
package com.melrelin.hospital.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.chip.ChipGroup
import com.melrelin.hospital.api.DoctorItem
import com.melrelin.hospital.api.DoctorShiftItem
import kotlin.jvm.internal.Ref

class SpecialistSelectionListener(
    private val activity: AppointmentsActivity,
    private val currentDoctors: Ref.ObjectRef<List<DoctorItem>>,
    private val spinnerDoctor: Spinner,
    private val cleanDoctorName: (String) -> String,
    private val tvBookDocName: TextView,
    private val tvBookDocDept: TextView,
    private val tvBookDocFee: TextView,
    private val currency: String,
    private val currentDoctorShifts: MutableList<DoctorShiftItem>,
    private val spinnerShift: Spinner,
    private val selectedGlobalShiftId: Ref.ObjectRef<Int?>,
    private val selectedDate: Ref.ObjectRef<String?>,
    private val progressSlots: ProgressBar,
    private val tvNoSlots: TextView,
    private val chipGroupSlots: ChipGroup,
    private val selectedSlot: Ref.ObjectRef<String?>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position == 0) {
            AppointmentsActivity.updateDoctorSpinner(
                currentDoctors, activity, spinnerDoctor, cleanDoctorName,
                tvBookDocName, tvBookDocDept, tvBookDocFee, currency,
                currentDoctorShifts, spinnerShift, selectedGlobalShiftId,
                activity.doctorsList
            )
        } else {
            // An out-of-range position gives null, which leaves both name and id empty. Since
            // every string contains an empty string, every doctor with a non-empty specialization
            // then passes the name test below.
            val selectedSpecialist = activity.specialistsList.getOrNull(position - 1)
            val specName = selectedSpecialist?.name ?: ""
            val specId = selectedSpecialist?.id ?: ""

            // A doctor matches by specialist id (single or comma-separated) or by specialization name
            val filtered = java.util.ArrayList<DoctorItem>()
            for (d in activity.doctorsList) {
                val dSpec = d.specialization ?: ""
                // The id test accepts the whole field equal to specId or any comma part equal to
                // it. For example, "3,12" matches id "12" but not "1". The parts are not trimmed,
                // so "3, 12" does not match "12".
                val isIdMatched = !d.specialist.isNullOrEmpty() && (d.specialist == specId || d.specialist.split(",").contains(specId))
                // The name test runs both ways and ignores case: specialization "Cardiology"
                // matches specialist "cardio", and "Cardio" matches "Cardiology".
                val isNameMatched = !dSpec.isNullOrEmpty() && (dSpec.contains(specName, ignoreCase = true) || specName.contains(dSpec, ignoreCase = true))
                if (isIdMatched || isNameMatched) {
                    filtered.add(d)
                }
            }
            // When nothing matches, the full list is shown rather than an empty one.
            if (filtered.isNotEmpty()) {
                AppointmentsActivity.updateDoctorSpinner(
                    currentDoctors, activity, spinnerDoctor, cleanDoctorName,
                    tvBookDocName, tvBookDocDept, tvBookDocFee, currency,
                    currentDoctorShifts, spinnerShift, selectedGlobalShiftId,
                    filtered
                )
            } else {
                AppointmentsActivity.updateDoctorSpinner(
                    currentDoctors, activity, spinnerDoctor, cleanDoctorName,
                    tvBookDocName, tvBookDocDept, tvBookDocFee, currency,
                    currentDoctorShifts, spinnerShift, selectedGlobalShiftId,
                    activity.doctorsList
                )
            }
        }
        // This runs after whichever list was just set, so the slot reload uses the updated doctor
        // spinner.
        AppointmentsActivity.triggerSlotReload(
            currentDoctors, spinnerDoctor, selectedDate, activity,
            selectedGlobalShiftId, progressSlots, tvNoSlots, chipGroupSlots,
            tvBookDocFee, selectedSlot
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
