/*
 * Binds a click to AppointmentsActivity.pickRescheduleDate for one fixed doctor. Unlike the
 * booking listeners, the doctor is a plain Int id taken at construction rather than a box, so it
 * cannot change while the dialog is open.
 */
package com.melrelin.hospital.ui

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.chip.ChipGroup
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * Forwards a click to AppointmentsActivity.pickRescheduleDate with the captured views. The Ref
 * boxes are shared, so values written through them are seen by every other holder.
 */
class RescheduleDateClickListener(
    val activity: AppointmentsActivity,
    val calendar: Calendar,
    val dateRef: Ref.ObjectRef<String?>,
    val etDate: EditText,
    val doctorId: Int,
    val progressBar: ProgressBar,
    val tvNoSlots: TextView,
    val chipGroup: ChipGroup,
    val slotRef: Ref.ObjectRef<String?>
) : View.OnClickListener {
    override fun onClick(view: View) {
        // dateRef and slotRef share one type, so their order here must match the callee's
        // parameters; a swap would still compile.
        AppointmentsActivity.pickRescheduleDate(this.activity, this.calendar, this.dateRef, this.etDate, this.doctorId, this.progressBar, this.tvNoSlots, this.chipGroup, this.slotRef, view)
    }
}
