/*
 * Handles the reply to the appointment metadata request. It closes the loading dialog and copies
 * the lists and settings into the activity only on a "success" status. It opens the booking dialog
 * in every case, so a failure still shows it with whatever data the activity already holds.
 */
package com.melrelin.hospital.ui

import android.widget.Toast
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.AppointmentMetaResponse
import com.melrelin.hospital.ui.view.LoadingDialog

class AppointmentsMetaCallback(
    private val loading: LoadingDialog,
    private val activity: AppointmentsActivity
) : ApiClient.ApiCallback<AppointmentMetaResponse> {
    override fun onSuccess(result: AppointmentMetaResponse) {
        loading.dismiss()
        if (result.status == "success") {
            activity.doctorsList = result.doctors
            activity.specialistsList = result.specialists
            activity.prioritiesList = result.priorities
            activity.globalShiftsList = result.globalShifts ?: emptyList()
            // A reply without a notice period falls back to 3 hours.
            activity.rescheduleNoticeHours = result.rescheduleNoticeHours ?: 3
            activity.bookingTerms = result.terms
        }
        activity.showBookDialog()
    }

    override fun onError(error: String) {
        loading.dismiss()
        Toast.makeText(activity, "Could not load doctors: $error", Toast.LENGTH_SHORT).show()
        activity.showBookDialog()
    }
}
