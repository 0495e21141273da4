// Stands in for the hospital's server: the JSON API the app calls, its uploaded pictures and its
// checkout page, on 127.0.0.1.
package com.melrelin.hospital.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melrelin.hospital.stub.StubData.Refusal
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Answers under /api/ the calls ApiClient, LoginActivity and MobileActivityTracker make, serves
 * /uploads/ and /checkout from the root, and keeps its state in [data] for tests to look at.
 * Requests are handled one at a time on the server's own thread, so the state needs no locks.
 */
class StubServer(port: Int = 0) {

    val data = StubData(File("stubs"))
    private val appointments = StubAppointments(data)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val root get() = "http://127.0.0.1:${server.address.port}/"
    val baseUrl get() = "${root}api/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    /** Settles an appointment as a completed payment would; the checkout page never does. */
    fun markPaid(appointmentId: Int) = appointments.markPaid(appointmentId)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        try {
            when {
                path.startsWith("/uploads/") -> data.upload(path.removePrefix("/")).let { (bytes, type) -> send(exchange, 200, type, bytes) }
                path == "/checkout" -> send(exchange, 200, "text/html; charset=utf-8",
                    appointments.checkoutPage(query["appointment_id"]?.toIntOrNull()).toByteArray())
                path.startsWith("/api/") -> when (val reply = api(exchange, path.removePrefix("/api/"), query)) {
                    is JsonObject -> send(exchange, 200, "application/json", reply.toString().toByteArray())
                    is Pair<*, *> -> send(exchange, 200, reply.second as String, reply.first as ByteArray)
                }
                else -> throw Refusal(404, "Not found.")
            }
        } catch (e: Exception) {
            // Refusals carry the status the app sees; anything else is a malformed request.
            val code = (e as? Refusal)?.code ?: 400
            send(exchange, code, "application/json", data.obj("status" to "error", "message" to (e.message ?: "Bad request.")).toString().toByteArray())
        }
    }

    private fun api(exchange: HttpExchange, name: String, query: Map<String, String>): Any {
        val post = exchange.requestMethod == "POST"
        val body = if (post) JsonParser.parseString(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }).asJsonObject else JsonObject()
        // These come before sign-in, so they need no token.
        when (name) {
            "login" -> return data.signIn(body)
            "register" -> return data.register(body)
            "forgot_password" -> return data.forgotPassword(body)
            "mobile_activity" -> return data.recordActivity(body)
        }
        val p = data.patientFor(exchange.requestHeaders.getFirst("Authorization"))
        val id = query["id"]?.toIntOrNull() ?: 0
        return when (if (post) "POST $name" else name) {
            "dashboard" -> data.dashboard(p)
            "profile" -> data.obj("status" to "success", "data" to data.user(p))
            "opd", "ipd", "pharmacy", "pathology", "radiology", "bloodbank", "ambulance", "timeline", "liveconsult", "prescriptions" ->
                data.list(data.owned(name, p))
            "billing" -> data.billing(p)
            "vitals" -> data.vitals(p)
            "receipt" -> data.receipt(p, query["type"].orEmpty(), id)
            "report_document" -> data.document(data.record(query["type"].takeIf { it == "pathology" || it == "radiology" }
                ?: throw Refusal(404, "Document unavailable."), p, id, "report_id"))
            "timeline_document" -> data.document(data.record("timeline", p, id))
            "notifications" -> data.notifications(p)
            "appointments" -> appointments.list(p)
            "appointment_meta" -> appointments.meta()
            "payment_gateways" -> appointments.gateways(p, query["appointment_id"]?.toIntOrNull() ?: 0)
            "POST doctor_slots" -> appointments.slots(body)
            "POST book_appointment" -> appointments.book(p, body)
            "POST reschedule_appointment" -> appointments.reschedule(p, body)
            "POST delete_appointment" -> appointments.cancel(p, body)
            "POST pay_appointment" -> appointments.pay(p, body, root)
            "POST update_profile" -> data.updateProfile(p, body)
            "POST change_password" -> data.changePassword(p, body)
            "POST upload_profile_picture" -> data.uploadAvatar(p, body)
            "POST delete_account" -> data.deleteAccount(p)
            "POST mark_notification_read" -> data.markNotifications(p, body, true)
            "POST mark_notification_unread" -> data.markNotifications(p, body, false)
            "POST delete_notification" -> data.deleteNotifications(p, body)
            "POST register_device" -> data.registerDevice(p, body)
            else -> throw Refusal(404, "No such call: $name")
        }
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** The demo patient's sign-in, as stubs/seed.json holds it. */
        const val DEMO_USER = "demo@melrelin.test"
        const val DEMO_PASSWORD = "demo1234"

        /** Runs the stand-in on its own: the port is the first argument, 8080 without one. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.firstOrNull()?.toInt() ?: 8080)
            server.start()
            println("Stand-in hospital server at ${server.baseUrl} (demo sign-in: $DEMO_USER / $DEMO_PASSWORD)")
        }
    }
}
