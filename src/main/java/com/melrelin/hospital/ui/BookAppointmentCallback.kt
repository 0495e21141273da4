/*
 * Reports the outcome of an appointment booking request started from a dialog in
 * AppointmentsActivity. On every path it clears the progress bar and re-enables the submit button
 * before showing a toast.
 */
package com.melrelin.hospital.ui

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.BaseResponse

class BookAppointmentCallback(
    private val progressBar: ProgressBar,
    private val btnSubmit: Button,
    private val activity: AppointmentsActivity,
    private val dialog: AlertDialog
) : ApiClient.ApiCallback<BaseResponse> {

    override fun onSuccess(result: BaseResponse) {
        progressBar.visibility = View.GONE
        btnSubmit.isEnabled = true

        // Only an exact "success" status closes the dialog and reloads the activity's list.
        // Anything else leaves the dialog open for a retry.
        if (result.status == "success") {
            Toast.makeText(activity, "Appointment booked successfully!", Toast.LENGTH_LONG).show()
            dialog.dismiss()
            activity.loadAppointments()
        } else {
            // Falls back to fixed text when no message came back.
            Toast.makeText(
                activity,
                result.message ?: "Booking failed",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onError(error: String) {
        progressBar.visibility = View.GONE
        btnSubmit.isEnabled = true
        Toast.makeText(activity, "Error: $error", Toast.LENGTH_SHORT).show()
    }
}
