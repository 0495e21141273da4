/*
 * Reacts to a pick in the doctor spinner by running three activity helpers in order with the
 * picked doctor: refresh the doctor card, rebuild the shift spinner, then reload the slots. The
 * Ref boxes hold state that the shift and specialist listeners also read and write, so all of them
 * drive the same slot reload.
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

class DoctorSelectionListener(
    private val currentDoctors: Ref.ObjectRef<List<DoctorItem>>,
    private val cleanDoctorName: (String) -> String,
    private val tvBookDocName: TextView,
    private val tvBookDocDept: TextView,
    private val tvBookDocFee: TextView,
    private val currency: String,
    private val currentDoctorShifts: MutableList<DoctorShiftItem>,
    private val activity: AppointmentsActivity,
    private val spinnerShift: Spinner,
    private val selectedGlobalShiftId: Ref.ObjectRef<Int?>,
    private val spinnerDoctor: Spinner,
    private val selectedDate: Ref.ObjectRef<String?>,
    private val progressSlots: ProgressBar,
    private val tvNoSlots: TextView,
    private val chipGroupSlots: ChipGroup,
    private val selectedSlot: Ref.ObjectRef<String?>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // getOrNull yields null when position is past the current list, for example position 3
        // with two doctors, and that null is passed on to the helpers instead of throwing.
        val docItem = currentDoctors.element.getOrNull(position)
        AppointmentsActivity.updateDoctorCard(
            cleanDoctorName, tvBookDocName, tvBookDocDept,
            tvBookDocFee, currency, docItem
        )
        // This runs before triggerSlotReload, which gets the same selectedGlobalShiftId box, so
        // the reload works from whatever this call leaves in it.
        AppointmentsActivity.updateShiftSpinner(
            currentDoctorShifts, activity, spinnerShift,
            selectedGlobalShiftId, docItem
        )
        AppointmentsActivity.triggerSlotReload(
            currentDoctors, spinnerDoctor, selectedDate,
            activity, selectedGlobalShiftId, progressSlots, tvNoSlots,
            chipGroupSlots, tvBookDocFee, selectedSlot
        )
    }

    /**
     * Clearing the selection changes nothing, and the previous card, shifts and slots stay as they
     * are.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
