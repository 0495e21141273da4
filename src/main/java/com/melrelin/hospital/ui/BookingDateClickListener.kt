/*
 * Lets a click run AppointmentsActivity.pickBookingDate with the booking views and Ref boxes
 * captured when the listener was built. The boxes are shared references, so whatever
 * pickBookingDate writes into the date, shift, doctor list or slot box is seen by every other
 * holder of the same boxes, such as a submit listener built from them.
 */
package com.melrelin.hospital.ui

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.chip.ChipGroup
import com.melrelin.hospital.api.DoctorItem
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * Carries the date, shift, doctor and slot boxes plus the views that pickBookingDate needs. It
 * keeps no state of its own beyond these references.
 */
class BookingDateClickListener(
    val activity: AppointmentsActivity,
    val calendar: Calendar,
    val dateRef: Ref.ObjectRef<String?>,
    val etDate: EditText,
    val shiftRef: Ref.ObjectRef<Int?>,
    val spinnerDoctor: Spinner,
    val doctorRef: Ref.ObjectRef<List<DoctorItem>>,
    val progressBar: ProgressBar,
    val tvNoSlots: TextView,
    val chipGroup: ChipGroup,
    val tvDocFee: TextView,
    val slotRef: Ref.ObjectRef<String?>
) : View.OnClickListener {
    /**
     * The clicked view goes last, after every captured value, matching the order pickBookingDate
     * expects.
     */
    override fun onClick(view: View) {
        // The two String? boxes share one type, so swapping them still compiles but passes the
        // wrong value.
        AppointmentsActivity.pickBookingDate(this.activity, this.calendar, this.dateRef, this.etDate, this.shiftRef, this.spinnerDoctor, this.doctorRef, this.progressBar, this.tvNoSlots, this.chipGroup, this.tvDocFee, this.slotRef, view)
    }
}
