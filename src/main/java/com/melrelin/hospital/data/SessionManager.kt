/*
 * Keeps the patient app's settings and login state in one private SharedPreferences file, and
 * holds no state of its own. Each typed getter falls back to a fixed default when its key is
 * absent. Login writes the whole patient profile in one editor batch, and single setters later
 * change one field at a time. Server URL, theme and biometric values are kept across a session:
 * logout reads them, clears the file, then writes them back. Every write uses apply(), which
 * updates the in-memory values at once and saves to disk in the background.
 */
package com.melrelin.hospital.data

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {
    /**
     * Within one process, getSharedPreferences returns the same instance for a given name, so
     * every SessionManager built with this name reads and writes the same data.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_NAME = "melrelin_hospital_patient_pref"
        private const val KEY_SERVER_URL = "server_api_url"
        private const val KEY_FCM_TOKEN = "fcm_device_token"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_PATIENT_ID = "patient_id"
        private const val KEY_PATIENT_CODE = "patient_code"
        private const val KEY_PATIENT_NAME = "patient_name"
        private const val KEY_PATIENT_EMAIL = "patient_email"
        private const val KEY_PATIENT_PHONE = "patient_phone"
        private const val KEY_PATIENT_GENDER = "patient_gender"
        private const val KEY_PATIENT_BLOOD = "patient_blood"
        private const val KEY_CURRENCY = "hospital_currency"
        private const val KEY_HOSPITAL_NAME = "hospital_name"
        private const val KEY_PATIENT_IMAGE = "patient_image"
        private const val KEY_IS_EMAIL_VERIFIED = "is_email_verified"
        private const val KEY_NEW_EMAIL_PENDING = "new_email_pending"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        private const val KEY_BIOMETRIC_USER = "biometric_user"
        private const val KEY_BIOMETRIC_PASS = "biometric_pass"

        private const val KEY_THEME_MODE = "app_theme_mode"
        // THEME_LIGHT and THEME_DARK are public so callers can pass them to setThemeMode, which
        // stores any string without checking it.
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"

        // Returned by getServerUrl whenever no non-blank URL is stored, including right after a
        // clear.
        val DEFAULT_API_URL = "https://clinic-portal.example/api/"
    }


    // Device Token Management
    fun getDeviceToken(): String = prefs.getString(KEY_FCM_TOKEN, "") ?: ""
    /**
     * The token is trimmed before it is stored; getDeviceToken returns an empty string until this
     * has been called.
     */
    fun setDeviceToken(token: String) = prefs.edit().putString(KEY_FCM_TOKEN, token.trim()).apply()

    // API Server URL Management
    fun getServerUrl(): String {
        val url = prefs.getString(KEY_SERVER_URL, "")
        // A missing or blank stored value falls back to the default, so this getter never returns
        // an empty string.
        return if (url.isNullOrBlank()) DEFAULT_API_URL else url
    }
    fun setServerUrl(url: String) {
        var processedUrl = url.trim()
        // Adds a trailing slash so relative paths can be appended, e.g. " x/api " is stored as
        // "x/api/"; an empty input is stored as "/", which getServerUrl returns as it is because
        // it is not blank.
        if (!processedUrl.endsWith("/")) processedUrl += "/"
        prefs.edit().putString(KEY_SERVER_URL, processedUrl).apply()
    }

    // Biometric Credentials Management
    fun isBiometricEnabled(): Boolean = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
    fun setBiometricEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
    fun getBiometricUsername(): String = prefs.getString(KEY_BIOMETRIC_USER, "") ?: ""
    /**
     * These single setters leave the enabled flag unchanged; saveBiometricCredentials sets the
     * flag together with both values.
     */
    fun setBiometricUsername(username: String) = prefs.edit().putString(KEY_BIOMETRIC_USER, username).apply()
    fun getBiometricPassword(): String = prefs.getString(KEY_BIOMETRIC_PASS, "") ?: ""
    fun setBiometricPassword(password: String) = prefs.edit().putString(KEY_BIOMETRIC_PASS, password).apply()

    fun saveBiometricCredentials(username: String, password: String) {
        // All three values go into one editor, so they are applied together.
        prefs.edit()
            .putString(KEY_BIOMETRIC_USER, username)
            .putString(KEY_BIOMETRIC_PASS, password)
            .putBoolean(KEY_BIOMETRIC_ENABLED, true)
            .apply()
    }

    fun clearBiometricCredentials() {
        // The flag is stored as false rather than removed, but isBiometricEnabled reads false
        // either way.
        prefs.edit()
            .remove(KEY_BIOMETRIC_USER)
            .remove(KEY_BIOMETRIC_PASS)
            .putBoolean(KEY_BIOMETRIC_ENABLED, false)
            .apply()
    }

    // Login Session Management
    fun saveUserSession(
        token: String,
        patientId: Int,
        patientCode: String,
        patientName: String,
        email: String,
        phone: String,
        gender: String,
        bloodGroup: String,
        currency: String,
        hospitalName: String,
        image: String? = null,
        isEmailVerified: Boolean = false,
        newEmailPending: String? = null
    ) {
        // All puts are chained on one editor and applied together; a null newEmailPending is
        // stored as an empty string, which matches the default that getNewEmailPending uses.
        val editor = prefs.edit()
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putString(KEY_AUTH_TOKEN, token)
            .putInt(KEY_PATIENT_ID, patientId)
            .putString(KEY_PATIENT_CODE, patientCode)
            .putString(KEY_PATIENT_NAME, patientName)
            .putString(KEY_PATIENT_EMAIL, email)
            .putString(KEY_PATIENT_PHONE, phone)
            .putString(KEY_PATIENT_GENDER, gender)
            .putString(KEY_PATIENT_BLOOD, bloodGroup)
            .putString(KEY_CURRENCY, currency)
            .putString(KEY_HOSPITAL_NAME, hospitalName)
            .putBoolean(KEY_IS_EMAIL_VERIFIED, isEmailVerified)
            .putString(KEY_NEW_EMAIL_PENDING, newEmailPending ?: "")
        
        // The image is written only when it is non-empty, so a login without an image keeps any
        // picture stored earlier.
        if (!image.isNullOrEmpty()) {
            editor.putString(KEY_PATIENT_IMAGE, image)
        }
        editor.apply()
    }



    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    fun getAuthToken(): String = prefs.getString(KEY_AUTH_TOKEN, "") ?: ""
    /**
     * Returns 0 when no login has stored an id.
     */
    fun getPatientId(): Int = prefs.getInt(KEY_PATIENT_ID, 0)
    fun getPatientCode(): String = prefs.getString(KEY_PATIENT_CODE, "") ?: ""
    fun getPatientName(): String = prefs.getString(KEY_PATIENT_NAME, "Patient") ?: "Patient"
    fun getEmail(): String = prefs.getString(KEY_PATIENT_EMAIL, "") ?: ""
    fun setEmail(email: String) = prefs.edit().putString(KEY_PATIENT_EMAIL, email).apply()
    fun getPhone(): String = prefs.getString(KEY_PATIENT_PHONE, "") ?: ""
    fun getGender(): String = prefs.getString(KEY_PATIENT_GENDER, "") ?: ""
    fun getBloodGroup(): String = prefs.getString(KEY_PATIENT_BLOOD, "") ?: ""
    fun getPatientImage(): String = prefs.getString(KEY_PATIENT_IMAGE, "") ?: ""
    /**
     * A null URL is stored as an empty string, so getPatientImage never returns null.
     */
    fun setPatientImage(url: String?) = prefs.edit().putString(KEY_PATIENT_IMAGE, url ?: "").apply()
    
    fun isEmailVerified(): Boolean = prefs.getBoolean(KEY_IS_EMAIL_VERIFIED, false)
    fun setEmailVerified(verified: Boolean) = prefs.edit().putBoolean(KEY_IS_EMAIL_VERIFIED, verified).apply()
    
    fun getNewEmailPending(): String = prefs.getString(KEY_NEW_EMAIL_PENDING, "") ?: ""
    fun setNewEmailPending(email: String?) = prefs.edit().putString(KEY_NEW_EMAIL_PENDING, email ?: "").apply()

    /**
     * These fallbacks apply until saveUserSession stores a currency and a hospital name.
     */
    fun getCurrencySymbol(): String = prefs.getString(KEY_CURRENCY, "Rs") ?: "Rs"
    fun getHospitalName(): String = prefs.getString(KEY_HOSPITAL_NAME, "Sample Clinic") ?: "Sample Clinic"
    
    fun getThemeMode(): String = prefs.getString(KEY_THEME_MODE, THEME_LIGHT) ?: THEME_LIGHT
    fun setThemeMode(mode: String) = prefs.edit().putString(KEY_THEME_MODE, mode).apply()



    fun logout() {
        // The values to keep are read before the clear, because once clear() is applied every
        // getter returns its default.
        val savedServerUrl = getServerUrl()
        val savedTheme = getThemeMode()
        val wasBiometricEnabled = isBiometricEnabled()
        val savedBiometricUser = getBiometricUsername()
        val savedBiometricPass = getBiometricPassword()
        
        prefs.edit().clear().apply()
        // The URL is always written back, even when it was only the default, so after logout it is
        // stored explicitly.
        setServerUrl(savedServerUrl)
        setThemeMode(savedTheme)
        
        // Restore biometrics after session clear
        if (wasBiometricEnabled) {
            // Credentials are restored only if the flag was on; otherwise any stored username and
            // password are dropped by the clear.
            prefs.edit()
                .putBoolean(KEY_BIOMETRIC_ENABLED, true)
                .putString(KEY_BIOMETRIC_USER, savedBiometricUser)
                .putString(KEY_BIOMETRIC_PASS, savedBiometricPass)
                .apply()
        }
    }
}
