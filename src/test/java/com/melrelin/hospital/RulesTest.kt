package com.melrelin.hospital

import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.BaseResponse
import com.melrelin.hospital.config.AppConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    private fun get(endpoint: String) = call<BaseResponse> { ApiClient.get(endpoint, BaseResponse::class.java, it) }

    @Test
    fun logoutKeepsDeviceSettingsAndDropsSession() {
        session.setThemeMode("dark")
        session.saveBiometricCredentials("u", "p")
        session.setDeviceToken("t")
        session.saveUserSession("tok", 1, "PT0001", "Asha", "e", "p", "F", "B+", "Rs", "H")
        session.logout()
        assertEquals(listOf(server.baseUrl, "dark", "u", "p", "", "", "", "0"), listOf(session.getServerUrl(), session.getThemeMode(),
            session.getBiometricUsername(), session.getBiometricPassword(), session.getAuthToken(), session.getDeviceToken(),
            session.getPatientCode(), session.getPatientId().toString()))
        assertTrue(session.isBiometricEnabled())
        assertFalse(session.isLoggedIn())
        // Credentials kept only for a later opt-in go with the session.
        session.setBiometricEnabled(false)
        session.logout()
        assertEquals("", session.getBiometricUsername())
    }

    @Test
    fun imageUrlsResolveOnTheServerRoot() {
        val root = server.baseUrl.removeSuffix("api/")
        assertEquals("https://cdn.example/a.png", AppConfig.resolveImageUrl("https://cdn.example/a.png"))
        assertEquals("${root}uploads/patient_images/1.png", AppConfig.resolveImageUrl("uploads/patient_images/1.png"))
        assertEquals("${root}uploads/patient_images/1.png", AppConfig.resolveImageUrl("https://old.example/hms/uploads/patient_images/1.png"))
        assertEquals("${root}img/a.png", AppConfig.resolveImageUrl("/img/a.png"))
        assertNull(AppConfig.resolveImageUrl(""))
    }

    @Test
    fun httpErrorsBecomeMessages() {
        assertEquals("Please sign in again.", get("dashboard"))
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { exchange ->
            val (code, body) = mapOf("/api/plain" to (502 to "Bad gateway"), "/api/bare" to (503 to "{}"))[exchange.requestURI.path] ?: (200 to "<html>")
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        other.start()
        try {
            session.setServerUrl("http://127.0.0.1:${other.address.port}/api/")
            assertEquals("Server returned HTTP 502", get("plain"))
            assertEquals("Server error (HTTP 503)", get("bare"))
            assertTrue((get("page") as String).startsWith("Data parsing error: "))
        } finally {
            other.stop(0)
        }
        session.setServerUrl("http://127.0.0.1:1/api/")
        assertTrue((get("dashboard") as String).startsWith("Network error: "))
    }
}
