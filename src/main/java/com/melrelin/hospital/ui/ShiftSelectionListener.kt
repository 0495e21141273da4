/*
 * Stores the chosen shift's id in the shared selectedGlobalShiftId box and then reloads the slots,
 * so each slot request follows the latest shift pick.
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

/**
 * currentDoctorShifts is read by spinner position, so its order must match the shift spinner's
 * entries.
 */
class ShiftSelectionListener(
    private val currentDoctorShifts: List<DoctorShiftItem>,
    private val selectedGlobalShiftId: Ref.ObjectRef<Int?>,
    private val currentDoctors: Ref.ObjectRef<List<DoctorItem>>,
    private val spinnerDoctor: Spinner,
    private val selectedDate: Ref.ObjectRef<String?>,
    private val activity: AppointmentsActivity,
    private val progressSlots: ProgressBar,
    private val tvNoSlots: TextView,
    private val chipGroupSlots: ChipGroup,
    private val tvBookDocFee: TextView,
    private val selectedSlot: Ref.ObjectRef<String?>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val shift = currentDoctorShifts.getOrNull(position)
        // The id comes from the item's globalShiftId text. If the item is missing or that text is
        // not an integer, the 1-based position is used instead: position 0 with "abc" gives 1, and
        // "7" gives 7.
        selectedGlobalShiftId.element = shift?.globalShiftId?.toIntOrNull() ?: (position + 1)
        AppointmentsActivity.triggerSlotReload(
            currentDoctors, spinnerDoctor, selectedDate,
            activity, selectedGlobalShiftId, progressSlots, tvNoSlots,
            chipGroupSlots, tvBookDocFee, selectedSlot
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
