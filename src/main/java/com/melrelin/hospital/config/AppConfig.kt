package com.melrelin.hospital.config

import com.melrelin.hospital.MelrelinHospitalApp

/**
 * App configuration and image URL handling.
 */
object AppConfig {

    const val BASE_API_URL = "https://carepoint.example/api/"

    // Server URL from the session, with any trailing "api" segment removed;
    // falls back to the built-in API URL.
    val WEB_ROOT_URL: String
        get() = try {
            MelrelinHospitalApp.instance.sessionManager.getServerUrl()
                .removeSuffix("api/")
                .removeSuffix("api")
                .trimEnd('/')
        } catch (e: Exception) {
            BASE_API_URL
                .removeSuffix("api/")
                .removeSuffix("api")
                .trimEnd('/')
        }

    const val PRIVACY_POLICY_URL = "https://carepoint.example/page/privacy-policy"
    const val TERMS_CONDITIONS_URL = "https://carepoint.example/page/terms-conditions"

    const val SUPPORT_EMAIL = ""

    const val DEFAULT_CURRENCY = ""
    const val APP_NAME = "CarePoint Clinic"

    /**
     * Normalize image URLs from the backend.
     *
     * - paths containing "uploads/" => rebuilt on the web root from "uploads/" on
     * - http://... or https://... => unchanged
     * - anything else => appended to the web root
     */
    fun resolveImageUrl(rawUrl: String?): String? {
        if (rawUrl.isNullOrEmpty()) return null

        val cleanUrl = rawUrl.trim()
        val webRoot = WEB_ROOT_URL

        // Keep only the upload path and rebuild it on the current web root.
        if (cleanUrl.contains("uploads/")) {
            val uploadsPath = cleanUrl.substring(cleanUrl.indexOf("uploads/"))
            return "$webRoot/$uploadsPath"
        }

        return when {
            cleanUrl.startsWith("http://") || cleanUrl.startsWith("https://") -> {
                cleanUrl
            }

            else -> {
                "$webRoot/${cleanUrl.trimStart('/')}"
            }
        }
    }
}
