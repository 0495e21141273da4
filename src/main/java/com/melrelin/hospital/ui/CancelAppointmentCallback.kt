/*
 * Shows the result of an appointment cancellation request as a toast and, on success, refreshes
 * AppointmentsActivity's list. It holds no progress or dialog views to reset.
 */
package com.melrelin.hospital.ui

import android.widget.Toast

import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.BaseResponse

class CancelAppointmentCallback(
    private val activity: AppointmentsActivity
) : ApiClient.ApiCallback<BaseResponse> {

    override fun onSuccess(result: BaseResponse) {
        // Any status other than exactly "success" leaves the list untouched and shows the server
        // message or a default.
        if (result.status == "success") {
            Toast.makeText(activity, "Appointment cancelled successfully", Toast.LENGTH_SHORT).show()
            activity.loadAppointments() // Refresh the list
        } else {
            Toast.makeText(
                activity,
                result.message ?: "Cancellation failed",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onError(error: String) {
        Toast.makeText(activity, "Error: $error", Toast.LENGTH_LONG).show()
    }
}
