/*
 * Checks app-wide rules beneath the screens: what logout keeps in the session, how
 * AppConfig.resolveImageUrl rebases image paths on the server root, how ApiClient turns HTTP and
 * network failures into messages, and how ImageLoader stops a slow old download from replacing a
 * view's newer picture. The error and image tests each start a local HttpServer, point the session
 * or their URLs at it, and stop it in finally. get goes through AppTest's call, which gives either
 * the parsed BaseResponse or a message String, so failures are compared as strings.
 */
package com.melrelin.hospital

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.BaseResponse
import com.melrelin.hospital.config.AppConfig
import com.melrelin.hospital.utils.ImageLoader
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RulesTest : AppTest() {
    private fun get(endpoint: String) = call<BaseResponse> { ApiClient.get(endpoint, BaseResponse::class.java, it) }

    @Test
    fun logoutKeepsDeviceSettingsAndDropsSession() {
        session.setThemeMode("dark")
        session.saveBiometricCredentials("u", "p")
        session.setDeviceToken("t")
        // Of these positional fields, only the token, id 1 and the patient code are checked after
        // logout.
        session.saveUserSession("tok", 1, "PT0001", "Asha", "e", "p", "F", "B+", "Rs", "H")
        session.logout()
        // The server URL, theme and biometric credentials survive logout, while the auth token,
        // device token and patient code are cleared and the id resets to 0.
        assertEquals(listOf(server.baseUrl, "dark", "u", "p", "", "", "", "0"), listOf(session.getServerUrl(), session.getThemeMode(),
            session.getBiometricUsername(), session.getBiometricPassword(), session.getAuthToken(), session.getDeviceToken(),
            session.getPatientCode(), session.getPatientId().toString()))
        // The biometric opt-in survives logout as well.
        assertTrue(session.isBiometricEnabled())
        assertFalse(session.isLoggedIn())
        // Credentials kept only for a later opt-in go with the session.
        session.setBiometricEnabled(false)
        // With biometrics off, this second logout also clears the stored username.
        session.logout()
        assertEquals("", session.getBiometricUsername())
    }

    @Test
    fun imageUrlsResolveOnTheServerRoot() {
        // The root is the base URL without its trailing api/.
        val root = server.baseUrl.removeSuffix("api/")
        assertEquals("https://cdn.example/a.png", AppConfig.resolveImageUrl("https://cdn.example/a.png"))
        assertEquals("${root}uploads/patient_images/1.png", AppConfig.resolveImageUrl("uploads/patient_images/1.png"))
        // An absolute URL that holds an uploads/ path is rebased: everything before uploads/ is
        // replaced by the root, unlike the plain absolute URL above.
        assertEquals("${root}uploads/patient_images/1.png", AppConfig.resolveImageUrl("https://old.example/hms/uploads/patient_images/1.png"))
        // The leading slash is dropped, so the path joins the root without a double slash.
        assertEquals("${root}img/a.png", AppConfig.resolveImageUrl("/img/a.png"))
        // An empty path gives null, not the root.
        assertNull(AppConfig.resolveImageUrl(""))
    }

    @Test
    fun httpErrorsBecomeMessages() {
        // Before any sign-in, the test server's refusal of the dashboard becomes a request to sign
        // in again.
        assertEquals("Please sign in again.", get("dashboard"))
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { exchange ->
            val (code, body) = mapOf("/api/plain" to (502 to "Bad gateway"), "/api/bare" to (503 to "{}"),
                "/api/cut" to (200 to "{\"status\""))[exchange.requestURI.path] ?: (200 to "<html>")
            // "cut" promises more than it sends, so the connection drops while the body is read.
            exchange.sendResponseHeaders(code, body.length + if (exchange.requestURI.path == "/api/cut") 100L else 0L)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        other.start()
        try {
            session.setServerUrl("http://127.0.0.1:${other.address.port}/api/")
            // The wording depends on the body: a 502 with plain text and a 503 with an empty JSON
            // object give different messages.
            assertEquals("Server returned HTTP 502", get("plain"))
            assertEquals("Server error (HTTP 503)", get("bare"))
            // A 200 whose body is not JSON counts as a parsing error, not a network error.
            assertTrue((get("page") as String).startsWith("Data parsing error: "))
            assertTrue((get("cut") as String).startsWith("Network error: "))
        } finally {
            other.stop(0)
        }
        // Port 1 on the loopback address is not expected to have a listener, so the request fails
        // to connect.
        session.setServerUrl("http://127.0.0.1:1/api/")
        assertTrue((get("dashboard") as String).startsWith("Network error: "))
    }

    @Test
    fun imagesShowOnlyTheLatestUrl() {
        val png = File("stubs/avatar.png").readBytes()
        // The latch holds each /old.png request until both views have moved on.
        val release = CountDownLatch(1)
        val served = AtomicInteger()
        val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Without an executor, HttpServer runs every handler on a single thread, and the held
        // requests would block all the others.
        images.executor = Executors.newCachedThreadPool()
        images.createContext("/") { exchange ->
            // The old picture is held back until both views have moved on from it.
            if (exchange.requestURI.path == "/old.png") release.await()
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
            // The count rises only after the write, so a count of 2 means both held downloads have
            // finished.
            served.incrementAndGet()
        }
        images.start()
        val root = "http://127.0.0.1:${images.address.port}/"
        var stale = false
        try {
            val context = MelrelinHospitalApp.instance
            // One view moves on to a cached picture, the other to no picture at all.
            val cached = ImageView(context)
            val fresh = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
            // The callback runs once a picture is set; for the abandoned URLs it must never run.
            ImageLoader.load(cached, root + "old.png") { stale = true }
            ImageLoader.putInCache(root + "new.png", fresh)
            ImageLoader.load(cached, root + "new.png")
            val empty = ImageView(context)
            ImageLoader.load(empty, root + "old.png") { stale = true }
            // An empty URL falls back to the placeholder drawable.
            ImageLoader.load(empty, "", R.drawable.ic_user)
            release.countDown()
            await("the old downloads") { served.get() == 2 }
            var probed = false
            // A new view asking for old.png shows, through its callback, that the picture now
            // loads for a view that still wants it.
            ImageLoader.load(ImageView(context), root + "old.png") { probed = true }
            await("the old picture in the cache") { probed }
            // A held download caches its picture just before posting it, so a pause lets that post
            // reach the looper before the views are looked at.
            Thread.sleep(200)
            // Idling runs every post queued on the main looper, including late ones from the held
            // downloads.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(stale)
            // The view still shows the very bitmap that was put in the cache.
            assertSame(fresh, (cached.drawable as BitmapDrawable).bitmap)
        } finally {
            images.stop(0)
        }
    }
}
