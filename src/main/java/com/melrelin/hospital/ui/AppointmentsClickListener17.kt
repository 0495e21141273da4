package com.melrelin.hospital.ui

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.chip.ChipGroup
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * Forwards a click to AppointmentsActivity.handleClick17 with the captured views. The Ref boxes
 * are shared, so values written through them are seen by every other holder.
 */
class AppointmentsClickListener17(
    val activity: AppointmentsActivity,
    val calendar: Calendar,
    val dateRef: Ref.ObjectRef<String?>,
    val input: EditText,
    val index: Int,
    val progressBar: ProgressBar,
    val textView: TextView,
    val chipGroup: ChipGroup,
    val slotRef: Ref.ObjectRef<String?>
) : View.OnClickListener {
    override fun onClick(view: View) {
        AppointmentsActivity.handleClick17(this.activity, this.calendar, this.dateRef, this.input, this.index, this.progressBar, this.textView, this.chipGroup, this.slotRef, view)
    }
}
