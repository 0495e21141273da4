/*
 * Covers the Firebase messaging service and the daily activity tracker. An incoming message is
 * turned into a system notification whose text is stripped of HTML and whose tap opens the
 * notifications screen with the message's action. A new token is stored in the session and sent to
 * the server once the patient is signed in. The tracker keeps an installation id in a file and
 * uses per-installation preferences holding last_day and a pending set of days. It reports a day
 * once, sends at most 31 days, and keeps the rest pending.
 */
package com.melrelin.hospital

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.melrelin.hospital.service.MyFirebaseMessagingService
import com.melrelin.hospital.ui.LoginActivity
import com.melrelin.hospital.ui.NotificationsActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val app get() = MelrelinHospitalApp.instance
    /**
     * Preferences are kept per installation id, and mode 0 is MODE_PRIVATE.
     */
    private fun tracked(id: String) = app.getSharedPreferences("mobile_activity_$id", 0)

    @Test
    fun pushMessageIsShown() {
        // The title and body arrive with an HTML tag and an entity. The shown notification has
        // "<b>Report ready</b>" reduced to "Report ready" and "&amp;" decoded to "&".
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("x").addData("title", "<b>Report ready</b>").addData("body", "Your CBC &amp; lipid results")
                .addData("action", "pathology").build())
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Report ready", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Your CBC & lipid results", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The tap intent opens NotificationsActivity and passes the message's action through
        // unchanged.
        val target = shadowOf(shown.contentIntent).savedIntent
        assertEquals(NotificationsActivity::class.java.name, target.component?.className)
        assertEquals("pathology", target.getStringExtra("action"))
    }

    @Test
    fun newTokenIsStoredAndSentWhenSignedIn() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // The token is stored even though no patient is signed in yet.
        service.onNewToken("token-a")
        assertEquals("token-a", session.getDeviceToken())
        signIn()
        // Sign-in hands the stored token to the server.
        assertEquals("token-a", server.data.deviceTokens[1])
        service.onNewToken("token-b")
        // Once the patient is signed in, a new token is sent right away.
        await("registration") { server.data.deviceTokens[1] == "token-b" }
    }

    @Test
    fun trackerReportsTheDayOnce() {
        open(LoginActivity::class.java)
        // Opening any screen starts the tracker, which writes the installation id to this file.
        val id = File(app.noBackupFilesDir, "mobile-installation").readText()
        await("the report") { tracked(id).getString("last_day", null) != null }
        // The server received exactly the one day that was recorded as last_day.
        assertEquals(setOf(tracked(id).getString("last_day", null)), server.data.activityDays[id])
        // Once the report succeeds, the pending set is emptied.
        assertTrue(tracked(id).getStringSet("pending", null)!!.isEmpty())
        server.data.activityDays.clear()
        open(LoginActivity::class.java)
        // Waits and idles so that any second report would have arrived. Since the day was already
        // reported, nothing is sent.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.data.activityDays.isEmpty())
    }

    @Test
    fun trackerDropsOldDaysAndSendsAtMost31() {
        val id = "0123456789abcdef0123456789abcdef"
        // A fixed id is written before the app opens, so the tracker reuses it instead of making a
        // new one.
        File(app.noBackupFilesDir, "mobile-installation").writeText(id)
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val now = System.currentTimeMillis()
        // Formats the date that lies ago days in the past, counting 86,400,000 ms per day.
        fun day(ago: Int) = format.format(Date(now - ago * 86_400_000L))
        // Pending holds days 1 to 40 back, plus one day 100 back.
        tracked(id).edit().putStringSet("pending", (1..40).map(::day).toSet() + day(100)).commit()
        open(LoginActivity::class.java)
        await("the report") { tracked(id).getString("last_day", null) != null }
        // The report holds 31 days: today and the 30 most recent pending days.
        assertEquals((0..30).map(::day).toSet(), server.data.activityDays[id])
        // Days 31 to 40 stay pending for a later report, and the day 100 back appears in neither
        // set, so it was dropped.
        assertEquals((31..40).map(::day).toSet(), tracked(id).getStringSet("pending", null))
    }
}
