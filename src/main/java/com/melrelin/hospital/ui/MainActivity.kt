/*
 * Main patient dashboard screen. On creation it fills the header from the session manager, wires
 * the card and header buttons, and caches every service card view. On each resume and each
 * pull-to-refresh it fetches the dashboard, rebuilds the service grid with only the enabled
 * features, and updates the count badges, the unread notification badge and the vitals strip. The
 * card cache must be filled in onCreate, before the first loadDashboardData, because
 * removeAllViews detaches the cards and findViewById can no longer find them afterwards. The
 * screen also asks for notification permission and sends the messaging token to the backend.
 */
package com.melrelin.hospital.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.melrelin.hospital.MelrelinHospitalApp
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.DashboardResponse
import com.melrelin.hospital.api.NotificationsResponse
import com.melrelin.hospital.data.SessionManager
import com.melrelin.hospital.utils.ImageLoader

class MainActivity : AppCompatActivity() {

    /**
     * The header fields start with session values in initViews. onResume sets the name and code
     * from the session again, and a successful dashboard response overwrites them with server
     * values.
     */
    private lateinit var tvHospitalName: TextView
    private lateinit var tvPatientName: TextView
    private lateinit var tvPatientCode: TextView
    private lateinit var tvPatientBlood: TextView

    // Live Dashboard Counts Text Views
    private lateinit var tvBadgeOpd: TextView
    private lateinit var tvBadgeIpd: TextView
    private lateinit var tvBadgeAppointments: TextView
    private lateinit var tvBadgePharmacy: TextView
    private lateinit var tvBadgePathology: TextView
    private lateinit var tvBadgeRadiology: TextView
    private lateinit var tvBadgeBlood: TextView
    private lateinit var tvBadgeAmbulance: TextView

    /**
     * Each vitals field shows a dash when the snapshot or its value is null or blank.
     */
    private lateinit var tvVitalBp: TextView
    private lateinit var tvVitalPulse: TextView
    private lateinit var tvVitalWeight: TextView
    private lateinit var tvVitalTemp: TextView
    private lateinit var btnNotifications: FrameLayout
    /**
     * The loadNotificationCount and loadDashboardData callbacks both write this badge, so
     * whichever response arrives last decides what is shown.
     */
    private lateinit var tvNotificationBadge: TextView
    private lateinit var ivMainAvatar: ImageView

    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Maps each card view id to its feature key. linkedMapOf keeps insertion order, and
     * filterValues keeps that order too, so this order becomes the grid order. All twelve cards
     * given click listeners in setupCardClicks appear here.
     */
    private val clinicalServices = linkedMapOf(
        R.id.card_opd to "opd",
        R.id.card_ipd to "ipd",
        R.id.card_appointments to "appointments",
        R.id.card_pharmacy to "pharmacy",
        R.id.card_pathology to "pathology",
        R.id.card_radiology to "radiology",
        R.id.card_blood to "bloodbank",
        R.id.card_ambulance to "ambulance",
        R.id.card_billing to "billing",
        R.id.card_vitals to "vitals",
        R.id.card_timeline to "timeline",
        R.id.card_live to "liveconsult"
    )
    /**
     * Holds the card views so they can be re-added after the grid is cleared. getValue would throw
     * for an unknown id, but the keys are filled from clinicalServices itself.
     */
    private val serviceCards = linkedMapOf<Int, View>()

    /**
     * Registered as a field initializer so registration happens before the activity starts, as
     * registerForActivityResult requires. The grant result is ignored.
     */
    private val requestNotificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val session = MelrelinHospitalApp.instance.sessionManager

        initViews(session)
        setupCardClicks()
        // Captures each card while it is still attached to the inflated layout. This runs in
        // onCreate, which comes before the onResume that first calls loadDashboardData.
        clinicalServices.keys.forEach { serviceCards[it] = findViewById(it) }
        // On first launch the count is requested here and again in onResume, so two requests go
        // out.
        loadNotificationCount()
        checkNotificationPermission()
        registerFcmToken(session)

        // Reloads both sources. Only the dashboard callbacks turn the refresh spinner off.
        swipeRefresh.setOnRefreshListener {
            loadDashboardData()
            loadNotificationCount()
        }
    }

    // Registers the FCM device token with the backend
    private fun registerFcmToken(session: SessionManager) {
        // Any exception thrown while getting the token task is swallowed, so a failure here does
        // not abort onCreate.
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result
                        // When the task fails or the token is empty, nothing is stored or sent.
                        // Another attempt happens only on the next onCreate.
                        if (!token.isNullOrEmpty()) {
                            // The token is saved in the session before it is sent to the backend.
                            session.setDeviceToken(token)
                            ApiClient.registerDeviceToken(token)
                        }
                    }
                }
        } catch (e: Exception) { }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from any detail screen refreshes the counts and the
        // grid.
        loadDashboardData()
        // Sync patient name, avatar and code from session
        val session = MelrelinHospitalApp.instance.sessionManager
        // These session values stay on screen until the dashboard response arrives and replaces
        // them with data.patientName and data.patientCode.
        tvPatientName.text = session.getPatientName()
        tvPatientCode.text = session.getPatientCode()
        val imgUrl = session.getPatientImage()
        // With a null or empty URL the previous avatar stays in place.
        if (!imgUrl.isNullOrEmpty()) ImageLoader.load(ivMainAvatar, imgUrl, R.drawable.ic_user)
        loadNotificationCount()
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Binds every lateinit view field. Any use of those fields before this call throws
     * UninitializedPropertyAccessException, so this must be the first step after setContentView.
     */
    private fun initViews(session: SessionManager) {
        swipeRefresh = findViewById(R.id.swipe_refresh)
        tvHospitalName = findViewById(R.id.tv_hospital_name)
        tvPatientName = findViewById(R.id.tv_patient_name)
        tvPatientCode = findViewById(R.id.tv_patient_code)
        tvPatientBlood = findViewById(R.id.tv_patient_blood)

        tvVitalBp = findViewById(R.id.tv_vital_bp)
        tvVitalPulse = findViewById(R.id.tv_vital_pulse)
        tvVitalWeight = findViewById(R.id.tv_vital_weight)
        tvVitalTemp = findViewById(R.id.tv_vital_temp)

        tvBadgeOpd = findViewById(R.id.tv_badge_opd)
        tvBadgeIpd = findViewById(R.id.tv_badge_ipd)
        tvBadgeAppointments = findViewById(R.id.tv_badge_appointments)
        tvBadgePharmacy = findViewById(R.id.tv_badge_pharmacy)
        tvBadgePathology = findViewById(R.id.tv_badge_pathology)
        tvBadgeRadiology = findViewById(R.id.tv_badge_radiology)
        tvBadgeBlood = findViewById(R.id.tv_badge_blood)
        tvBadgeAmbulance = findViewById(R.id.tv_badge_ambulance)

        btnNotifications = findViewById(R.id.btn_main_notifications)
        tvNotificationBadge = findViewById(R.id.tv_notification_badge)
        ivMainAvatar = findViewById(R.id.iv_main_avatar)

        tvHospitalName.text = session.getHospitalName()
        tvPatientName.text = session.getPatientName()
        tvPatientCode.text = session.getPatientCode()
        val blood = session.getBloodGroup()
        // For example, "O+" becomes "Blood: O+" and an empty value becomes "Blood: N/A".
        tvPatientBlood.text = if (blood.isNotEmpty()) "Blood: $blood" else "Blood: N/A"

        // Load patient avatar
        val patientImage = session.getPatientImage()
        if (!patientImage.isNullOrEmpty()) {
            ImageLoader.load(ivMainAvatar, patientImage, R.drawable.ic_user)
        }

        btnNotifications.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        findViewById<ImageButton>(R.id.btn_main_theme).setOnClickListener {
            // Any stored mode other than THEME_DARK toggles to dark, and dark toggles to light.
            val newTheme = if (session.getThemeMode() == SessionManager.THEME_DARK) SessionManager.THEME_LIGHT else SessionManager.THEME_DARK
            session.setThemeMode(newTheme)
            if (newTheme == SessionManager.THEME_DARK) {
                // setDefaultNightMode applies to the whole app and recreates started activities.
                // This screen rebuilds, and the choice persists through the session.
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
            } else {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
            }
        }

        findViewById<View>(R.id.btn_main_profile).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        findViewById<Button>(R.id.btn_quick_book).setOnClickListener {
            startActivity(Intent(this, AppointmentsActivity::class.java))
        }
    }

    private fun loadNotificationCount() {
        // Failures are ignored, and a non-success status leaves the badge as it was.
        ApiClient.getNotifications(this, object : ApiClient.ApiCallback<NotificationsResponse> {
            override fun onSuccess(result: NotificationsResponse) {
                if (result.status == "success") {
                    val count = result.getUnreadCount()
                    if (count > 0) {
                        // For example, 150 unread shows "99+", 7 shows "7", and 0 hides the badge.
                        tvNotificationBadge.text = if (count > 99) "99+" else count.toString()
                        tvNotificationBadge.visibility = View.VISIBLE
                    } else {
                        tvNotificationBadge.visibility = View.GONE
                    }
                }
            }
            override fun onError(error: String) { /* Ignore */ }
        })
    }

    /**
     * The listeners stay on the card views themselves. Because loadDashboardData re-adds the same
     * view objects, they survive each grid rebuild.
     */
    private fun setupCardClicks() {
        findViewById<View>(R.id.card_opd).setOnClickListener {
            startActivity(Intent(this, OpdActivity::class.java))
        }
        findViewById<View>(R.id.card_ipd).setOnClickListener {
            startActivity(Intent(this, IpdActivity::class.java))
        }
        findViewById<View>(R.id.card_appointments).setOnClickListener {
            startActivity(Intent(this, AppointmentsActivity::class.java))
        }
        findViewById<View>(R.id.card_pharmacy).setOnClickListener {
            startActivity(Intent(this, PharmacyActivity::class.java))
        }
        findViewById<View>(R.id.card_pathology).setOnClickListener {
            startActivity(Intent(this, PathologyActivity::class.java))
        }
        findViewById<View>(R.id.card_radiology).setOnClickListener {
            startActivity(Intent(this, RadiologyActivity::class.java))
        }
        findViewById<View>(R.id.card_blood).setOnClickListener {
            startActivity(Intent(this, BloodBankActivity::class.java))
        }
        findViewById<View>(R.id.card_ambulance).setOnClickListener {
            startActivity(Intent(this, AmbulanceActivity::class.java))
        }
        findViewById<View>(R.id.card_billing).setOnClickListener {
            startActivity(Intent(this, BillingActivity::class.java))
        }
        findViewById<View>(R.id.card_vitals).setOnClickListener {
            startActivity(Intent(this, VitalsActivity::class.java))
        }
        findViewById<View>(R.id.card_timeline).setOnClickListener {
            startActivity(Intent(this, TimelineActivity::class.java))
        }
        findViewById<View>(R.id.card_live).setOnClickListener {
            startActivity(Intent(this, LiveConsultActivity::class.java))
        }
    }

    private fun loadDashboardData() {
        // The spinner is shown for both manual and automatic loads, and both callbacks clear it.
        swipeRefresh.isRefreshing = true
        ApiClient.get("dashboard", DashboardResponse::class.java, object : ApiClient.ApiCallback<DashboardResponse> {
            override fun onSuccess(result: DashboardResponse) {
                swipeRefresh.isRefreshing = false
                val data = result.data
                val app = MelrelinHospitalApp.instance
                // Stores the feature map on the application object, where isFeatureEnabled reads
                // it for this grid and the quick actions. A null map is stored as empty.
                app.mobileFeatures = data.features ?: emptyMap()

                val grid = findViewById<GridLayout>(R.id.clinical_services_grid)
                val visibleCards = clinicalServices.filterValues { featureKey ->
                    app.isFeatureEnabled(featureKey)
                }.keys.toList()
                // Clears the grid, then re-adds only the enabled cards. Disabled cards are simply
                // left out.
                grid.removeAllViews()
                // A 4 dp margin in pixels. At density 2.0 this is 8 px on each side.
                val gapPx = (4 * resources.displayMetrics.density).toInt()
                visibleCards.forEachIndexed { index, viewId ->
                    val view = serviceCards.getValue(viewId)
                    // Cards fill two columns row by row. With five visible cards, index 4 sits at
                    // row 2, column 0 and is the last one at an even index, so it spans both
                    // columns. With an even count the last index is odd and nothing spans.
                    val isLastOdd = index == visibleCards.lastIndex && index % 2 == 0
                    val params = GridLayout.LayoutParams(
                        GridLayout.spec(index / 2, GridLayout.FILL),
                        GridLayout.spec(index % 2, if (isLastOdd) 2 else 1, 1f)
                    ).apply {
                        // Width 0 together with column weight 1f splits each row's width evenly
                        // between the columns.
                        width = 0
                        height = GridLayout.LayoutParams.WRAP_CONTENT
                        setMargins(gapPx, gapPx, gapPx, gapPx)
                    }
                    grid.addView(view, params)
                }

                // Hides the quick-book button and the quick vitals view when their features are
                // disabled.
                mapOf(R.id.btn_quick_book to "appointments", R.id.quick_vitals to "vitals").forEach { (viewId, featureKey) ->
                    findViewById<View>(viewId).visibility =
                        if (app.isFeatureEnabled(featureKey)) View.VISIBLE else View.GONE
                }

                // Update text counts
                tvPatientName.text = data.patientName
                tvPatientCode.text = data.patientCode

                val counts = data.counts
                // Singular only for exactly one. For example, 1 gives "1 Visit", while 0 or 3 give
                // "0 Visits" and "3 Visits". The same rule applies to each badge below.
                tvBadgeOpd.text = "${counts.opd} Visit${if (counts.opd == 1) "" else "s"}"
                tvBadgeIpd.text = "${counts.ipd} Admission${if (counts.ipd == 1) "" else "s"}"
                tvBadgeAppointments.text = "${counts.appointments} Booking${if (counts.appointments == 1) "" else "s"}"
                tvBadgePharmacy.text = "${counts.pharmacy} Dispensing record${if (counts.pharmacy == 1) "" else "s"}"
                tvBadgePathology.text = "${counts.pathology} Test${if (counts.pathology == 1) "" else "s"}"
                tvBadgeRadiology.text = "${counts.radiology} Scan${if (counts.radiology == 1) "" else "s"}"
                tvBadgeBlood.text = "${counts.bloodBank} Issue${if (counts.bloodBank == 1) "" else "s"}"
                tvBadgeAmbulance.text = "${counts.ambulance} Call${if (counts.ambulance == 1) "" else "s"}"

                // A missing count is treated as 0, which hides the badge. The display rule matches
                // loadNotificationCount.
                val unread = data.unreadNotifications ?: 0
                if (unread > 0) {
                    tvNotificationBadge.text = if (unread > 99) "99+" else unread.toString()
                    tvNotificationBadge.visibility = View.VISIBLE
                } else {
                    tvNotificationBadge.visibility = View.GONE
                }

                // Apply latest vitals
                val vitals = data.vitalsSnapshot
                // A value such as "120/80" is shown as given. A null snapshot, a null field or a
                // blank string each show a dash.
                tvVitalBp.text = vitals?.bp?.ifBlank { "—" } ?: "—"
                tvVitalPulse.text = vitals?.pulse?.ifBlank { "—" } ?: "—"
                tvVitalWeight.text = vitals?.weight?.ifBlank { "—" } ?: "—"
                tvVitalTemp.text = vitals?.temperature?.ifBlank { "—" } ?: "—"
            }

            override fun onError(error: String) {
                // On failure the badges, header and grid keep their previous state. Before any
                // successful load, the grid keeps the card arrangement from the layout file.
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@MainActivity, "Dashboard update: $error", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
