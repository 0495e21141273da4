/*
 * Queues the days on which an activity resumes in preferences keyed by a random installation
 * token, and posts them to mobile_activity. Only onActivityResumed does work: it prunes old dates,
 * marks today, saves the set, then sends unless a request is running or a retry wait applies;
 * success clears the sent dates, and failure waits thirty seconds.
 */
package com.melrelin.hospital.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import com.google.gson.Gson
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.BaseResponse
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Reports the days on which the app was opened. It uses a random installation
 * token kept in no-backup storage (not Android's shared ANDROID_ID) and sends
 * only that token, the channel, the version and the dates.
 */
class MobileActivityTracker(
    private val app: Application,
    private val session: SessionManager
) : Application.ActivityLifecycleCallbacks {
    /**
     * Keeps a single post in flight; resumes during that time only queue dates.
     */
    private var sending = false
    /**
     * Elapsed-realtime time before which no post starts; zero means no wait.
     */
    private var retryAfter = 0L

    /**
     * Built once; null if the file cannot be used or does not hold 32 lowercase hex characters,
     * which turns tracking off.
     */
    private val installation: String? by lazy {
        val file = File(app.noBackupFilesDir, "mobile-installation")
        runCatching {
            val value = if (file.exists()) file.readText()
                else UUID.randomUUID().toString().replace("-", "").also { file.writeText(it) }
            value.takeIf { it.matches(Regex("[0-9a-f]{32}")) }
        }.getOrNull()
    }

    override fun onActivityResumed(activity: Activity) {
        val id = installation ?: return
        val prefs = app.getSharedPreferences("mobile_activity_$id", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = format.format(Date(now))
        val earliest = format.format(Date(now - 89L * 86_400_000L))
        val signedIn = session.isLoggedIn() && session.getAuthToken().isNotBlank()
        // Drops dates more than 89 days old; yyyy-MM-dd strings sort in date order, so the string
        // comparison works.
        val pending = prefs.getStringSet("pending", emptySet()).orEmpty()
            .filterTo(mutableSetOf()) { it >= earliest }

        // Today is queued until a send succeeds today, and once more after sign-in if no signed-in
        // send has succeeded today.
        val shouldMark = prefs.getString("last_day", "") != today
            || (signedIn && prefs.getString("signed_day", "") != today)
        if (shouldMark) pending += today
        if (pending.isEmpty()) return
        prefs.edit().putStringSet("pending", pending).apply()
        // Pending dates are saved before this check, so skipped or failed sends keep them.
        if (sending || SystemClock.elapsedRealtime() < retryAfter) return

        // Sends at most the 31 newest dates; older ones wait for later posts.
        val dates = pending.sortedDescending().take(31)
        val body = Gson().toJson(mapOf(
            "installation" to id,
            "channel" to "release",
            "version" to "1.0.0",
            "days" to dates
        ))
        sending = true
        ApiClient.post("mobile_activity", body, BaseResponse::class.java, object : ApiClient.ApiCallback<BaseResponse> {
            override fun onSuccess(result: BaseResponse) {
                sending = false
                // Re-reads pending so that dates queued during the request survive; only the sent
                // ones are removed.
                prefs.edit().putStringSet(
                    "pending", prefs.getStringSet("pending", emptySet()).orEmpty() - dates.toSet()
                ).putString("last_day", today).apply { if (signedIn) putString("signed_day", today) }.apply()
            }

            override fun onError(error: String) {
                sending = false
                // Each failure waits a flat 30 seconds.
                retryAfter = SystemClock.elapsedRealtime() + 30_000L
            }
        })
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
