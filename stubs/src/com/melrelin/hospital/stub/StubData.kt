// Stands in for the hospital's server: the patients, records and sign-ins behind StubServer, loaded
// from stubs/seed.json and kept in memory.
package com.melrelin.hospital.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID

/**
 * Every module's records sit in the seed's arrays in the keys the app reads, each tagged with its
 * patient's id. Replies are built from them on each call, and calls change them in place.
 */
class StubData(private val dir: File) {

    /** A refused call: the HTTP status and the message the app shows. */
    class Refusal(val code: Int, message: String) : RuntimeException(message)

    val stamp: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Seed dates are written relative to the start, so upcoming appointments stay upcoming and
     * past records stay recent whenever the stand-in runs.
     */
    val seed: JsonObject = JsonParser.parseString(
        Regex("\\{(today|now)([+-]\\d+)?}").replace(File(dir, "seed.json").readText()) { match ->
            val offset = match.groupValues[2].ifEmpty { "0" }.toLong()
            if (match.groupValues[1] == "today") LocalDate.now().plusDays(offset).toString()
            else LocalDateTime.now().plusHours(offset).withMinute(0).withSecond(0).format(stamp)
        }
    ).asJsonObject

    /** Sign-in tokens and the patient id each belongs to. */
    private val tokens = HashMap<String, Int>()
    /** Files served under /uploads/, by their path from the server root. */
    private val uploads = HashMap<String, ByteArray>()
    /** The push token each patient last registered, from sign-in or register_device. */
    val deviceTokens = HashMap<Int, String>()
    /** The days each installation reported through mobile_activity. */
    val activityDays = HashMap<String, MutableSet<String>>()
    private var lastId = 9000

    init {
        // A seeded picture under uploads/ is the file of the same name in stubs/.
        patients().mapNotNull { str(it, "image") }.filter { it.startsWith("uploads/") }
            .forEach { uploads[it] = File(dir, it.substringAfterLast('/')).readBytes() }
    }

    fun nextId() = ++lastId
    fun array(kind: String): JsonArray = seed.getAsJsonArray(kind)
    fun objects(kind: String): List<JsonObject> = array(kind).map { it.asJsonObject }
    fun str(o: JsonObject, key: String): String? = o.get(key)?.takeUnless { it.isJsonNull }?.asString
    fun num(o: JsonObject, key: String): Double = str(o, key)?.toDoubleOrNull() ?: 0.0
    fun id(o: JsonObject): Int = num(o, "id").toInt()
    fun currency(): String = str(seed.getAsJsonObject("hospital"), "currency_symbol").orEmpty()
    private fun patients() = objects("patients")

    /** The signed-in patient's records of one kind, in seed order. */
    fun owned(kind: String, p: JsonObject) = objects(kind).filter { num(it, "patient_id").toInt() == id(p) }

    fun record(kind: String, p: JsonObject, id: Int, key: String = "id") =
        owned(kind, p).find { num(it, key).toInt() == id } ?: throw Refusal(404, "Record not found.")

    fun obj(vararg entries: Pair<String, Any?>): JsonObject = JsonObject().apply {
        entries.forEach { (key, value) -> add(key, json(value)) }
    }

    private fun json(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Iterable<*> -> JsonArray().apply { value.forEach { add(json(it)) } }
        else -> JsonPrimitive(value.toString())
    }

    fun ok(message: String) = obj("status" to "success", "message" to message)
    fun list(items: List<JsonElement>) = obj("status" to "success", "data" to items)

    /** The patient as the app reads it: both id keys, and never the password. */
    fun user(p: JsonObject): JsonObject = p.deepCopy().apply { remove("password"); addProperty("patient_id", id(p)) }

    fun signIn(body: JsonObject): JsonObject {
        val name = str(body, "username").orEmpty().trim()
        val p = patients().find {
            (str(it, "email").equals(name, true) || str(it, "patient_code").equals(name, true)) &&
                str(it, "password") == str(body, "password")
        } ?: throw Refusal(401, "Invalid username or password")
        str(body, "fcm_token")?.let { deviceTokens[id(p)] = it }
        val token = UUID.randomUUID().toString()
        tokens[token] = id(p)
        val hospital = seed.getAsJsonObject("hospital")
        return obj("status" to "success", "message" to "Signed in.", "token" to token, "user" to user(p),
            "hospital" to obj("name" to str(hospital, "name"), "currency_symbol" to currency()))
    }

    fun patientFor(authorization: String?): JsonObject {
        val id = tokens[authorization?.removePrefix("Bearer ")?.trim()]
        return patients().find { id(it) == id } ?: throw Refusal(401, "Please sign in again.")
    }

    private fun emailTaken(email: String, except: JsonObject?) = patients().any {
        it !== except && (str(it, "email").equals(email, true) || str(it, "new_email_pending").equals(email, true))
    }

    fun register(body: JsonObject): JsonObject {
        val email = str(body, "email").orEmpty().trim()
        if (email.isEmpty() || str(body, "patient_name").isNullOrBlank() || str(body, "password").isNullOrEmpty())
            throw Refusal(400, "Name, email and password are required.")
        if (emailTaken(email, null)) throw Refusal(409, "An account with this email already exists.")
        val id = nextId()
        val code = "PT%04d".format(id)
        array("patients").add(obj("id" to id, "patient_code" to code, "patient_name" to str(body, "patient_name"),
            "email" to email, "password" to str(body, "password"), "mobileno" to str(body, "mobileno"),
            "gender" to str(body, "gender"), "is_email_verified" to false))
        return ok("Your account has been created. Your patient code is $code.")
    }

    fun forgotPassword(body: JsonObject): JsonObject {
        val email = str(body, "email").orEmpty().trim()
        if (patients().none { str(it, "email").equals(email, true) }) throw Refusal(404, "No account uses this email.")
        return ok("Password reset instructions were sent to $email.")
    }

    /** An email change waits as the pending email until the patient verifies it. */
    fun updateProfile(p: JsonObject, body: JsonObject): JsonObject {
        val email = str(body, "email").orEmpty().trim()
        val changesEmail = email.isNotEmpty() && !email.equals(str(p, "email"), true)
        if (changesEmail && emailTaken(email, p)) throw Refusal(409, "That email belongs to another account.")
        str(body, "phone")?.let { p.addProperty("mobileno", it) }
        str(body, "address")?.let { p.addProperty("address", it) }
        if (!changesEmail) return ok("Profile updated.")
        p.addProperty("new_email_pending", email)
        return ok("Profile updated. A verification link was sent to $email.")
    }

    fun changePassword(p: JsonObject, body: JsonObject): JsonObject {
        if (str(body, "current_password") != str(p, "password")) throw Refusal(400, "The current password is incorrect.")
        val next = str(body, "new_password")
        if (next.isNullOrEmpty()) throw Refusal(400, "Enter a new password.")
        p.addProperty("password", next)
        return ok("Password changed.")
    }

    fun uploadAvatar(p: JsonObject, body: JsonObject): JsonObject {
        val bytes = runCatching { Base64.getDecoder().decode(str(body, "image_base64").orEmpty()) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) throw Refusal(400, "The picture could not be read.")
        val path = "uploads/patient_images/patient_${id(p)}_${nextId()}.jpg"
        uploads[path] = bytes
        p.addProperty("image", path)
        return obj("status" to "success", "message" to "Profile picture updated.", "image_url" to path)
    }

    fun upload(path: String) = uploads[path]?.let { it to mime(path) } ?: throw Refusal(404, "No such file.")

    /** The account goes, and every token it signed in with dies with it. */
    fun deleteAccount(p: JsonObject): JsonObject {
        array("patients").remove(p)
        tokens.values.removeAll { it == id(p) }
        return ok("Your account has been deleted.")
    }

    fun registerDevice(p: JsonObject, body: JsonObject): JsonObject {
        deviceTokens[id(p)] = str(body, "fcm_token") ?: throw Refusal(400, "A device token is required.")
        return ok("Device registered.")
    }

    fun recordActivity(body: JsonObject): JsonObject {
        val installation = str(body, "installation") ?: throw Refusal(400, "An installation is required.")
        activityDays.getOrPut(installation) { sortedSetOf() } += body.getAsJsonArray("days").map { it.asString }
        return ok("Activity recorded.")
    }

    fun dashboard(p: JsonObject): JsonObject {
        val count = { kind: String -> owned(kind, p).size }
        return obj("status" to "success", "data" to obj(
            "patient_name" to str(p, "patient_name"), "patient_code" to str(p, "patient_code"), "currency_symbol" to currency(),
            "counts" to obj("opd" to count("opd"), "ipd" to count("ipd"), "appointments" to count("appointments"),
                "pharmacy" to count("pharmacy"), "pathology" to count("pathology"), "radiology" to count("radiology"),
                "blood_bank" to count("bloodbank"), "ambulance" to count("ambulance")),
            "billing_summary" to billing(p)["summary"],
            "recent_visits" to owned("opd", p).sortedByDescending { str(it, "date") }.take(3)
                .map { obj("opd_no" to str(it, "opd_no"), "date" to str(it, "date"), "doctor_name" to str(it, "doctor_name")) },
            "features" to seed["features"],
            "vitals_snapshot" to owned("vitals", p).maxByOrNull { str(it, "date").orEmpty() },
            "unread_notifications" to owned("notifications", p).count { !it["is_read"].asBoolean }))
    }

    fun billing(p: JsonObject): JsonObject {
        val charges = owned("charges", p)
        val transactions = owned("transactions", p)
        val total = charges.sumOf { num(it, "net_amount") }
        val paid = transactions.sumOf { num(it, "amount") }
        return obj("status" to "success",
            "summary" to obj("total_charges" to total, "total_paid" to paid, "balance_due" to maxOf(0.0, total - paid)),
            "charges" to charges, "transactions" to transactions)
    }

    fun vitals(p: JsonObject) = obj("status" to "success",
        "history" to owned("vitals", p).sortedByDescending { str(it, "date") }, "measurements" to owned("measurements", p))

    /** A receipt for one record of the patient's, built from that record's own amounts and lines. */
    fun receipt(p: JsonObject, type: String, id: Int): JsonObject {
        val kinds = mapOf("opd" to "OPD", "ipd" to "IPD", "pharmacy" to "Pharmacy", "pathology" to "Pathology",
            "radiology" to "Radiology", "bloodbank" to "Blood bank", "ambulance" to "Ambulance",
            "appointments" to "Appointment", "charges" to "Billing", "transactions" to "Payment")
        val kind = mapOf("appointment" to "appointments", "billing" to "charges", "transaction" to "transactions")[type] ?: type
        if (kind !in kinds) throw Refusal(404, "No receipt for $type.")
        val r = record(kind, p, id)
        fun line(name: String?, quantity: Int, price: Double) =
            obj("name" to name.orEmpty(), "quantity" to quantity, "unit_price" to price, "amount" to quantity * price)
        val items = when (kind) {
            "pharmacy" -> r.getAsJsonArray("medicines").map { it.asJsonObject }
                .map { line(str(it, "name"), num(it, "quantity").toInt(), num(it, "unit_price")) }
            "ipd" -> r.getAsJsonArray("invoices").map { it.asJsonObject }.map { line(str(it, "charge_name"), 1, num(it, "net_amount")) }
            "transactions" -> listOf(line(str(r, "note"), 1, num(r, "amount")))
            else -> listOf(line(str(r, "test_name") ?: str(r, "product_name") ?: str(r, "category")
                ?: str(r, "vehicle_no")?.let { "Ambulance $it" } ?: "Consultation - ${str(r, "doctor_name")}",
                1, num(r, if (kind == "appointments") "amount" else "net_amount")))
        }
        val subtotal = items.sumOf { num(it, "amount") }
        // IPD bills are the sum of their invoices; pharmacy bills may carry a discount on their lines.
        val net = if (kind == "ipd" || kind == "transactions" || kind == "appointments") subtotal else num(r, "net_amount")
        val paid = if (kind == "transactions") net else if (kind == "charges") minOf(net, settled(p, r)) else num(r, "paid_amount")
        val hospital = seed.getAsJsonObject("hospital")
        return obj("status" to "success", "data" to obj(
            "hospital" to hospital,
            "patient" to obj("name" to str(p, "patient_name"), "patient_code" to str(p, "patient_code"),
                "phone" to str(p, "mobileno"), "gender" to str(p, "gender")),
            "receipt_no" to (listOf("bill_no", "opd_no", "ipd_no", "appointment_no", "transaction_id").firstNotNullOfOrNull { str(r, it) } ?: "CHG%04d".format(id)),
            "date" to (str(r, "date") ?: str(r, "admission_date")),
            "section" to kinds[kind], "payment_mode" to (str(r, "payment_mode") ?: if (paid > 0) "Cash" else "Not paid"),
            "status" to if (paid >= net) "Paid" else if (paid > 0) "Partly paid" else "Unpaid",
            "items" to items, "subtotal" to subtotal, "discount" to maxOf(0.0, subtotal - net), "tax" to 0.0,
            "net_amount" to net, "paid_amount" to paid, "balance" to maxOf(0.0, net - paid),
            "note" to str(r, "note"), "doctor_name" to str(r, "doctor_name")))
    }

    /**
     * A charge counts as paid when a payment of its section covers it: an appointment charge by its
     * appointment, any other by its type.
     */
    private fun settled(p: JsonObject, charge: JsonObject): Double {
        val appointment = str(charge, "appointment_id")
        if (appointment != null) return objects("appointments").find { str(it, "id") == appointment }?.let { num(it, "paid_amount") } ?: 0.0
        return owned("transactions", p).filter { str(it, "section").equals(str(charge, "charge_type"), true) }.sumOf { num(it, "amount") }
    }

    /** A released report's or a timeline entry's file, with its content type. */
    fun document(r: JsonObject): Pair<ByteArray, String> {
        val name = str(r, "document")
        if (name == null || r["released"]?.asBoolean == false) throw Refusal(404, "Document unavailable.")
        return File(dir, name).readBytes() to mime(name)
    }

    private fun mime(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        else -> "image/jpeg"
    }

    fun notifications(p: JsonObject) = list(owned("notifications", p).sortedByDescending { str(it, "date") })

    /** "all" as 1 acts on every notification of the patient's, otherwise on the one with "id". */
    private fun targets(p: JsonObject, body: JsonObject) =
        if (str(body, "all") == "1") owned("notifications", p) else listOf(record("notifications", p, num(body, "id").toInt()))

    fun markNotifications(p: JsonObject, body: JsonObject, read: Boolean): JsonObject {
        targets(p, body).forEach { it.addProperty("is_read", read) }
        return ok(if (read) "Marked as read." else "Marked as unread.")
    }

    fun deleteNotifications(p: JsonObject, body: JsonObject): JsonObject {
        targets(p, body).forEach { array("notifications").remove(it) }
        return ok("Notification deleted.")
    }
}
