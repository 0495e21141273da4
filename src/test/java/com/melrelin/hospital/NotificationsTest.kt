/*
 * Runs the notification centre against the server. It lists the patient's three notices, opens
 * one, toggles its read state, deletes one, marks all read and deletes all. After each action it
 * checks the server's stored is_read flag or the notice's absence through read(), and it also
 * checks what the list and its empty view show.
 */
package com.melrelin.hospital

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrelin.hospital.ui.AppointmentsActivity
import com.melrelin.hospital.ui.NotificationsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 8 through NotificationsActivity, each action checked against the stub server's state. */
class NotificationsTest : AppTest() {

    private fun rows(a: NotificationsActivity) = shownRows(a.findViewById(R.id.recycler_notifications))

    /**
     * Counts the adapter's items rather than the rows it has bound, so it also works when no rows
     * are laid out, for example after deleting all.
     */
    private fun count(a: NotificationsActivity) = a.findViewById<RecyclerView>(R.id.recycler_notifications).adapter!!.itemCount

    private fun row(a: NotificationsActivity, title: String) =
        rows(a).first { it.findViewById<TextView>(R.id.tv_notif_title).text == title }

    /** Whether the server holds notification [id] read; null once it is deleted. */
    private fun read(id: Int) = server.data.objects("notifications").find { server.data.id(it) == id }?.get("is_read")?.asBoolean

    @Test
    fun listOpenToggleDeleteMarkAllAndDeleteAll() {
        signIn()
        val a = open(NotificationsActivity::class.java)
        await("the list") { rows(a).size == 3 }
        // Titles in the order the screen lists them.
        assertEquals(listOf("Appointment booked", "Report released", "Welcome"),
            rows(a).map { it.findViewById<TextView>(R.id.tv_notif_title).text.toString() })

        // An appointment notice opens the appointments and is marked read on the server.
        row(a, "Appointment booked").performClick()
        // "Appointment booked" is notification 21.
        await("the read mark") { read(21) == true }
        assertEquals(AppointmentsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // A notice with no screen of its own shows its message in a dialog.
        row(a, "Welcome").performClick()
        // The dialog's title is the notice's title.
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        row(a, "Welcome").findViewById<View>(R.id.btn_notif_toggle_read).performClick()
        await("the unread mark") { read(23) == false }
        // An unread notice shows its unread dot.
        assertEquals(View.VISIBLE, row(a, "Welcome").findViewById<View>(R.id.v_unread_dot).visibility)
        row(a, "Welcome").findViewById<View>(R.id.btn_notif_toggle_read).performClick()
        await("the read mark") { read(23) == true }

        row(a, "Report released").findViewById<View>(R.id.btn_notif_delete).performClick()
        await("the delete") { read(22) == null }
        // The deleted notice also leaves the adapter, which drops from 3 items to 2.
        assertEquals(2, count(a))

        // Notice 23 is made unread first, so that mark-all-read has something to change.
        row(a, "Welcome").findViewById<View>(R.id.btn_notif_toggle_read).performClick()
        await("the unread mark") { read(23) == false }
        a.findViewById<View>(R.id.btn_mark_all_read).performClick()
        await("all read") { read(21) == true && read(23) == true }

        a.findViewById<View>(R.id.btn_delete_all).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the delete of all") { read(21) == null && read(23) == null }
        // Only the signed-in patient's notices go; the other patient's stays.
        assertEquals(false, read(24))
        assertEquals(0, count(a))
        // With no items left, the empty message is shown.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_empty_notifications).visibility)
    }
}
