/*
 * Checks the dashboard that signing in opens. The badge counts and vitals come from the server. A
 * feature flag in the server's seed removes the vitals card, and pull to refresh reloads
 * everything from the server. Every card and button opens its own screen. The tests also cover the
 * notification permission prompt, how the app handles a push token it cannot get, and how the
 * splash screen routes a patient who has a session.
 */
package com.melrelin.hospital

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melrelin.hospital.ui.*
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DashboardTest : AppTest() {
    /**
     * Reads the text as a String so that it compares equal to plain string literals.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun dashboardShowsServerDataHidesFlaggedCardAndRefreshes() {
        // The flag is changed on the seed before signIn, so the first dashboard load already sees
        // vitals turned off.
        val features = server.data.seed.getAsJsonObject("features")
        features.addProperty("vitals", false)
        val main = signIn()
        await("dashboard") { main.text(R.id.tv_badge_opd) == "2 Visits" }
        assertEquals(listOf("1 Admission", "4 Bookings", "2 Tests", "1 Scan", "128/84", "2"),
            listOf(R.id.tv_badge_ipd, R.id.tv_badge_appointments, R.id.tv_badge_pathology, R.id.tv_badge_radiology,
                R.id.tv_vital_bp, R.id.tv_notification_badge).map { main.text(it) })
        // The vitals card is removed from the view hierarchy, not merely hidden, while the quick
        // vitals button only turns GONE.
        assertNull(main.findViewById(R.id.card_vitals))
        assertEquals(View.GONE, main.findViewById<View>(R.id.quick_vitals).visibility)

        // Pull to refresh reloads: the server's changes show, and the hidden card comes back.
        features.addProperty("vitals", true)
        server.data.objects("patients")[0].addProperty("patient_name", "Asha V")
        server.data.objects("notifications").first { it["id"].asInt == 21 }.addProperty("is_read", true)
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Marking notification 21 read drops the unread badge from 2 to 1.
        await("refresh") { main.text(R.id.tv_patient_name) == "Asha V" && main.text(R.id.tv_notification_badge) == "1" }
        // With the flag back on, the reload puts the card back in the hierarchy.
        assertTrue(main.findViewById<View>(R.id.card_vitals) != null && !swipe.isRefreshing)
    }

    @Test
    fun eachCardOpensItsModule() {
        val main = signIn()
        await("dashboard") { main.text(R.id.tv_badge_opd) == "2 Visits" }
        mapOf(R.id.card_opd to OpdActivity::class.java, R.id.card_ipd to IpdActivity::class.java,
            R.id.card_appointments to AppointmentsActivity::class.java, R.id.card_pharmacy to PharmacyActivity::class.java,
            R.id.card_pathology to PathologyActivity::class.java, R.id.card_radiology to RadiologyActivity::class.java,
            R.id.card_blood to BloodBankActivity::class.java, R.id.card_ambulance to AmbulanceActivity::class.java,
            R.id.card_billing to BillingActivity::class.java, R.id.card_vitals to VitalsActivity::class.java,
            R.id.card_timeline to TimelineActivity::class.java, R.id.card_live to LiveConsultActivity::class.java,
            R.id.btn_quick_book to AppointmentsActivity::class.java, R.id.btn_main_profile to ProfileActivity::class.java,
            R.id.btn_main_notifications to NotificationsActivity::class.java
        ).forEach { (id, screen) ->
            main.findViewById<View>(id).performClick()
            // nextStartedActivity takes each intent off the queue, so every click is checked
            // against its own intent. The appointments card and the quick book button both lead to
            // AppointmentsActivity.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun asksForNotificationsAndPushTokenFailsQuietly() {
        val main = signIn()
        // Opening the dashboard asks for POST_NOTIFICATIONS when the permission is not yet
        // granted.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        // Google's push servers are out of reach, so no token is stored or sent.
        assertEquals("", session.getDeviceToken())
        assertTrue(server.data.deviceTokens.isEmpty())
        shadowOf(MelrelinHospitalApp.instance).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, a new MainActivity requests nothing.
        assertNull(shadowOf(open(MainActivity::class.java)).lastRequestedPermission)
    }

    @Test
    fun splashWithSessionOpensDashboard() {
        signIn()
        val splash = open(SplashActivity::class.java)
        // Runs every main looper callback posted within the next two seconds. Because a session
        // exists, the next started screen must be the dashboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
