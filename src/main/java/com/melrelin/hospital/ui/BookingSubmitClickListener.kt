/*
 * Turns a click into a call to AppointmentsActivity.submitBooking, passing every captured view and
 * Ref box in a fixed order with the clicked view last. It reads no value itself: submitBooking
 * gets the boxes, so it sees whatever the date, shift, slot and live-consult boxes hold at click
 * time, as filled earlier by other code holding the same boxes.
 */
package com.melrelin.hospital.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.melrelin.hospital.api.DoctorItem
import kotlin.jvm.internal.Ref

/**
 * Passes the doctor, date, shift, slot and live-consult boxes, together with the spinners, button
 * and dialog, to submitBooking.
 */
class BookingSubmitClickListener(
    val doctorRef: Ref.ObjectRef<List<DoctorItem>>,
    val spinnerSpecialist: Spinner,
    val activity: AppointmentsActivity,
    val dateRef: Ref.ObjectRef<String?>,
    val shiftRef: Ref.ObjectRef<Int?>,
    val spinnerDoctor: Spinner,
    val spinnerPriority: Spinner,
    val etMessage: EditText,
    val progressBar: ProgressBar,
    val btnSubmit: Button,
    val slotRef: Ref.ObjectRef<String?>,
    val liveConsultRef: Ref.ObjectRef<String>,
    val dialog: AlertDialog
) : View.OnClickListener {
    /**
     * The boxes themselves are passed, not their contents, so values set after construction still
     * reach submitBooking.
     */
    override fun onClick(view: View) {
        // Two arguments are Ref.ObjectRef<String?>, so a reordered call still compiles but hands
        // over the wrong box.
        AppointmentsActivity.submitBooking(this.doctorRef, this.spinnerSpecialist, this.activity, this.dateRef, this.shiftRef, this.spinnerDoctor, this.spinnerPriority, this.etMessage, this.progressBar, this.btnSubmit, this.slotRef, this.liveConsultRef, this.dialog, view)
    }
}
