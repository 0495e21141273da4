/*
 * Handles reschedule requests from a dialog in AppointmentsActivity the same way the booking
 * callback handles bookings. Each outcome hides the progress bar and re-enables submit, then a
 * toast reports the result.
 */
package com.melrelin.hospital.ui

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.BaseResponse

class RescheduleAppointmentCallback(
    private val progressBar: ProgressBar,
    private val btnSubmit: Button,
    private val activity: AppointmentsActivity,
    private val dialog: AlertDialog
) : ApiClient.ApiCallback<BaseResponse> {

    override fun onSuccess(result: BaseResponse) {
        progressBar.visibility = View.GONE
        btnSubmit.isEnabled = true

        // A "success" status dismisses the dialog and reloads the activity's list. Any other
        // status keeps the dialog open so the user can retry.
        if (result.status == "success") {
            Toast.makeText(activity, "Appointment rescheduled successfully!", Toast.LENGTH_LONG).show()
            dialog.dismiss()
            activity.loadAppointments()
        } else {
            Toast.makeText(
                activity,
                result.message ?: "Reschedule failed",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onError(error: String) {
        // Errors also restore the button, so the dialog stays usable for another submission.
        progressBar.visibility = View.GONE
        btnSubmit.isEnabled = true
        Toast.makeText(activity, "Error: $error", Toast.LENGTH_LONG).show()
    }
}
