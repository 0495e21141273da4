/*
 * Sets up app-wide state when the process starts. It publishes itself through the static instance,
 * creates the one SessionManager, and gives that same manager to a MobileActivityTracker
 * registered for activity lifecycle callbacks. It then applies the saved theme as the default
 * night mode, before any activity is created.
 */
package com.melrelin.hospital

import android.app.Application
import com.melrelin.hospital.data.MobileActivityTracker
import com.melrelin.hospital.data.SessionManager

class MelrelinHospitalApp : Application() {
    lateinit var sessionManager: SessionManager
        private set
    var mobileFeatures: Map<String, Boolean> = emptyMap()

    /**
     * A feature missing from the map counts as enabled, and only an explicit false disables it;
     * with the initial empty map, every feature is enabled.
     */
    fun isFeatureEnabled(feature: String): Boolean = mobileFeatures[feature] != false

    override fun onCreate() {
        super.onCreate()
        instance = this
        sessionManager = SessionManager(this)
        registerActivityLifecycleCallbacks(MobileActivityTracker(this, sessionManager))
        // Any stored mode other than THEME_DARK selects light mode.
        if (sessionManager.getThemeMode() == SessionManager.THEME_DARK) {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
            )
        } else {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
            )
        }
    }

    companion object {
        lateinit var instance: MelrelinHospitalApp
            private set
    }
}
