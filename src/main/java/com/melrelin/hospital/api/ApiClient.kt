/*
 * Wraps OkHttp to send JSON GET and POST requests to the server URL held by the app's session
 * manager, and hands the results to ApiCallback objects. The feature methods each pick an endpoint
 * path and a response class, some building a small JSON body with Gson, then call get or post.
 * Those add headers and pass the built Request to executeCall, which enqueues it, reads the body
 * on OkHttp's worker thread, then posts a Gson decode or an error message through mainHandler.
 * downloadPatientDocument uses the same client but streams a binary body into a cache file instead
 * of decoding JSON. The session is read again for each request, so a changed server URL or token
 * applies to the next call.
 */
package com.melrelin.hospital.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.melrelin.hospital.MelrelinHospitalApp
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Thin HTTP client backing every portal feature. Requests go to the server URL from the session
 * and carry the patient id and, when present, the auth token. Network results are delivered on the main thread.
 */
object ApiClient {

    /**
     * Shared Gson used by executeCall to decode responses and by payAppointment and
     * registerDeviceToken to encode request bodies.
     */
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Posting to this handler is how results leave OkHttp's background threads and reach UI code.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One client is shared by all calls so connections and threads are pooled; a request that
     * stalls past these limits fails as an IOException in onFailure.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /** The callback fires on the main (UI) thread. */
    interface ApiCallback<T> {
        fun onSuccess(result: T)
        // Receives a readable message built by this client, for example "Server returned HTTP
        // 500".
        fun onError(error: String)
    }

    /**
     * The URL is joined directly to a relative endpoint, so the stored value must end with a slash
     * for paths to join correctly.
     */
    private fun getBaseUrl(): String {
        val manager = MelrelinHospitalApp.instance.sessionManager
        return manager.getServerUrl()
    }

    // ------------------------------------------------------------------------
    // Core HTTP plumbing
    // ------------------------------------------------------------------------

    private fun <T> executeCall(request: Request, responseClass: Class<T>, callback: ApiCallback<T>) {
        // enqueue returns at once and runs the call on OkHttp's dispatcher; either onFailure or
        // onResponse fires for it.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Connection failures and timeouts land here; the fallback text covers exceptions
                // that carry no message.
                mainHandler.post { callback.onError("Network error: ${e.localizedMessage ?: "Unable to connect to server"}") }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the OkHttp thread, not inside the posted block. Doing
                // it there would put network I/O on the main thread, and string() can consume the
                // body only once. A read that fails part way is reported as a network failure,
                // since the callback would otherwise never hear of it.
                val body = try {
                    response.body?.string().orEmpty()
                } catch (e: IOException) {
                    // Reuses the failure path so the caller gets the same "Network error" message;
                    // the return leaves onResponse before anything else is posted.
                    return onFailure(call, e)
                }
                mainHandler.post {
                    // isSuccessful covers codes 200 through 299; anything else, such as 404, takes
                    // the error branch.
                    if (response.isSuccessful) {
                        try {
                            // A malformed payload throws during decoding and becomes a "Data
                            // parsing error" message. Exceptions thrown by onSuccess itself are
                            // also caught here and reported through onError.
                            callback.onSuccess(gson.fromJson(body, responseClass))
                        } catch (e: Exception) {
                            callback.onError("Data parsing error: ${e.message}")
                        }
                    } else {
                        try {
                            // Error bodies are read as BaseResponse for their message: a 401 with
                            // {"message":"Session expired"} shows that text, while a 500 whose
                            // JSON lacks a message shows "Server error (HTTP 500)".
                            val errorResp = gson.fromJson(body, BaseResponse::class.java)
                            callback.onError(errorResp.message ?: "Server error (HTTP ${response.code})")
                        } catch (e: Exception) {
                            // Reached when the error body is not JSON, or is empty so fromJson
                            // returns null and reading message throws.
                            callback.onError("Server returned HTTP ${response.code}")
                        }
                    }
                }
            }
        })
    }

    /**
     * Strips one leading slash from the endpoint, so "/opd" and "opd" give the same URL; any query
     * string in the endpoint is passed through as written.
     */
    fun <T> get(endpoint: String, responseClass: Class<T>, callback: ApiCallback<T>) {
        val session = MelrelinHospitalApp.instance.sessionManager
        val url = "${getBaseUrl()}${endpoint.removePrefix("/")}"
        val requestBuilder = Request.Builder()
            .url(url)
            .get()
            .addHeader("Accept", "application/json")
            .addHeader("X-Patient-Id", session.getPatientId().toString())

        val token = session.getAuthToken()
        // With an empty token the Authorization header is left out instead of being sent as
        // "Bearer " with nothing after it.
        if (token.isNotEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        executeCall(requestBuilder.build(), responseClass, callback)
    }

    /**
     * Same URL and header rules as get; bodyJson is sent verbatim, so callers must pass
     * already-encoded JSON.
     */
    fun <T> post(endpoint: String, bodyJson: String, responseClass: Class<T>, callback: ApiCallback<T>) {
        val session = MelrelinHospitalApp.instance.sessionManager
        val url = "${getBaseUrl()}${endpoint.removePrefix("/")}"
        val requestBody = bodyJson.toRequestBody(jsonMediaType)
        val requestBuilder = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("Accept", "application/json")
            .addHeader("X-Patient-Id", session.getPatientId().toString())

        val token = session.getAuthToken()
        if (token.isNotEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        executeCall(requestBuilder.build(), responseClass, callback)
    }

    // ------------------------------------------------------------------------
    // Module fetchers
    // ------------------------------------------------------------------------

    fun getDashboard(context: Context, callback: ApiCallback<DashboardResponse>) = get("dashboard", DashboardResponse::class.java, callback)
    /**
     * Each fetcher here only maps a feature to its endpoint path and response class and delegates
     * to get.
     */
    fun getProfile(context: Context, callback: ApiCallback<PatientProfileResponse>) = get("profile", PatientProfileResponse::class.java, callback)
    fun getOpd(context: Context, callback: ApiCallback<OpdResponse>) = get("opd", OpdResponse::class.java, callback)
    fun getIpd(context: Context, callback: ApiCallback<IpdResponse>) = get("ipd", IpdResponse::class.java, callback)
    fun getAppointments(context: Context, callback: ApiCallback<AppointmentsResponse>) = get("appointments", AppointmentsResponse::class.java, callback)
    fun getAppointmentMeta(context: Context, callback: ApiCallback<AppointmentMetaResponse>) = get("appointment_meta", AppointmentMetaResponse::class.java, callback)
    /** Slots for a doctor on a date, optionally limited to a global shift. */
    fun getDoctorSlots(doctorId: Int, date: String, globalShiftId: Int? = null, callback: ApiCallback<DoctorSlotsResponse>) {
        // buildMap adds global_shift_id only when it is given; doctorId 3 with shift 2 gives
        // {"doctor_id":3,"date":…,"global_shift_id":2}.
        val body = Gson().toJson(buildMap<String, Any?> {
            put("doctor_id", doctorId); put("date", date)
            if (globalShiftId != null) put("global_shift_id", globalShiftId)
        })
        post("doctor_slots", body, DoctorSlotsResponse::class.java, callback)
    }
    /**
     * The booking payload is built by the caller and sent untouched.
     */
    fun bookAppointment(bodyJson: String, callback: ApiCallback<BaseResponse>) = post("book_appointment", bodyJson, BaseResponse::class.java, callback)
    fun deleteAppointment(appointmentId: Int, callback: ApiCallback<BaseResponse>) {
        // Encodes to a one-field object such as {"appointment_id":42}.
        val body = Gson().toJson(mapOf("appointment_id" to appointmentId))
        post("delete_appointment", body, BaseResponse::class.java, callback)
    }
    /** Move an appointment to a new date/time, optionally sending the doctor id. */
    fun rescheduleAppointment(appointmentId: Int, date: String, slotTime: String, doctorId: Int? = null, callback: ApiCallback<BaseResponse>) {
        // The slot time is sent under the key "time"; doctor_id appears only when a doctor is
        // passed.
        val body = Gson().toJson(buildMap<String, Any?> {
            put("appointment_id", appointmentId); put("date", date); put("time", slotTime)
            if (doctorId != null) put("doctor_id", doctorId)
        })
        post("reschedule_appointment", body, BaseResponse::class.java, callback)
    }
    fun getPharmacy(context: Context, callback: ApiCallback<PharmacyResponse>) = get("pharmacy", PharmacyResponse::class.java, callback)
    fun getPathology(context: Context, callback: ApiCallback<PathologyResponse>) = get("pathology", PathologyResponse::class.java, callback)
    fun getRadiology(context: Context, callback: ApiCallback<RadiologyResponse>) = get("radiology", RadiologyResponse::class.java, callback)
    fun getBloodBank(context: Context, callback: ApiCallback<BloodBankResponse>) = get("bloodbank", BloodBankResponse::class.java, callback)
    fun getAmbulance(context: Context, callback: ApiCallback<AmbulanceResponse>) = get("ambulance", AmbulanceResponse::class.java, callback)
    fun getBilling(context: Context, callback: ApiCallback<BillingResponse>) = get("billing", BillingResponse::class.java, callback)
    fun getVitals(context: Context, callback: ApiCallback<VitalsResponse>) = get("vitals", VitalsResponse::class.java, callback)
    fun getTimeline(context: Context, callback: ApiCallback<TimelineResponse>) = get("timeline", TimelineResponse::class.java, callback)
    /** Download a PDF or image (at most 15 MB) for a supported patient-document type into the cache dir. */
    fun downloadPatientDocument(context: Context, type: String, id: Int, callback: ApiCallback<Pair<File, String>>) {
        // Only these three types have document endpoints. For any other type the error is
        // delivered at once on the caller's thread, not through mainHandler, and no request is
        // made.
        val endpoint = when (type) {
            "radiology", "pathology" -> "report_document?type=$type&id=$id"
            "timeline" -> "timeline_document?id=$id"
            else -> {
                callback.onError("Document unavailable.")
                return
            }
        }
        // Built directly rather than through get, so this request carries no Accept or
        // X-Patient-Id header.
        val request = Request.Builder()
            .url("${getBaseUrl()}$endpoint")
            .header("Authorization", "Bearer ${MelrelinHospitalApp.instance.sessionManager.getAuthToken()}")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback.onError("Could not download the document.") }
            }

            override fun onResponse(call: Call, response: Response) {
                // Holds the temp file once it exists so the catch block can remove a partial
                // download.
                var document: File? = null
                try {
                    // use closes the response, and with it the body, whether the block returns or
                    // throws.
                    val result = response.use { value ->
                        val body = value.body
                        // Parameters after ';' are dropped, so "application/pdf; charset=binary"
                        // still matches "application/pdf".
                        val mediaType = value.header("Content-Type")
                            ?.substringBefore(';')
                            ?.trim()
                        // Only PDF, JPEG and PNG are accepted; any other or missing type leaves
                        // the extension empty, and the check below rejects it.
                        val extension = when (mediaType) {
                            "application/pdf" -> ".pdf"
                            "image/jpeg" -> ".jpg"
                            "image/png" -> ".png"
                            else -> ""
                        }
                        // The declared length is checked first against 15 * 1024 * 1024 =
                        // 15,728,640 bytes. A response without Content-Length reports -1 and
                        // passes, which is why the copy loop also counts bytes.
                        if (!value.isSuccessful || body == null || extension.isEmpty() ||
                            body.contentLength() > 15L * 1024L * 1024L
                        ) throw IOException("Document unavailable.")
                        // Gives a unique name in the cache dir with the matching suffix, such as
                        // patient-document-<digits>.pdf.
                        val temporaryFile = File.createTempFile("patient-document-", extension, context.cacheDir)
                        document = temporaryFile
                        body.byteStream().use { source ->
                            temporaryFile.outputStream().use { destination ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                var downloaded = 0L
                                while (true) {
                                    val read = source.read(buffer)
                                    if (read == -1) break
                                    downloaded += read
                                    // Stops as soon as the running total passes the limit, so a
                                    // missing or wrong declared length cannot fill the cache; the
                                    // catch deletes the partial file.
                                    if (downloaded > 15L * 1024L * 1024L) {
                                        throw IOException("Document too large.")
                                    }
                                    destination.write(buffer, 0, read)
                                }
                            }
                        }
                        // mediaType cannot be null here, because a null type gives an empty
                        // extension and was already rejected; orEmpty only satisfies the type.
                        Pair(temporaryFile, mediaType.orEmpty())
                    }
                    // Posted after use has closed the response and the file streams, so the caller
                    // receives a complete file.
                    mainHandler.post { callback.onSuccess(result) }
                } catch (_: IOException) {
                    // Any IOException from the checks, the size limit or the stream ends here: the
                    // partial file is removed and one generic message is posted.
                    document?.delete()
                    mainHandler.post {
                        callback.onError("Could not open the document. It may be unavailable.")
                    }
                }
            }
        })
    }
    fun getLiveConsult(context: Context, callback: ApiCallback<LiveConsultResponse>) = get("liveconsult", LiveConsultResponse::class.java, callback)
    /** The patient's prescriptions. */
    fun getPrescriptions(context: Context, callback: ApiCallback<PrescriptionResponse>) = get("prescriptions", PrescriptionResponse::class.java, callback)

    /** A receipt for one of the patient's records, selected by type and id. */
    fun getReceipt(type: String, id: Int, callback: ApiCallback<ReceiptResponse>) =
        get("receipt?type=$type&id=$id", ReceiptResponse::class.java, callback)

    /** Online payment gateways available for an appointment. */
    fun getPaymentGateways(appointmentId: Int, callback: ApiCallback<PaymentGatewaysResponse>) =
        get("payment_gateways?appointment_id=$appointmentId", PaymentGatewaysResponse::class.java, callback)

    /** Start payment of the appointment through the chosen gateway. */
    fun payAppointment(appointmentId: Int, gatewayCode: String, callback: ApiCallback<AppointmentPaymentResponse>) {
        // The gateway code goes under the key "gateway", beside the appointment id.
        val body = gson.toJson(mapOf("appointment_id" to appointmentId, "gateway" to gatewayCode))
        post("pay_appointment", body, AppointmentPaymentResponse::class.java, callback)
    }

    /** Update the signed-in patient's profile. */
    fun updateProfile(bodyJson: String, callback: ApiCallback<BaseResponse>) =
        post("update_profile", bodyJson, BaseResponse::class.java, callback)

    /**
     * The password payload is built by the caller and sent untouched.
     */
    fun changePassword(bodyJson: String, callback: ApiCallback<BaseResponse>) =
        post("change_password", bodyJson, BaseResponse::class.java, callback)

    /** Upload a base64-encoded image as the patient's profile picture. */
    fun uploadAvatar(base64Image: String, callback: ApiCallback<UploadAvatarResponse>) {
        // The caller does the encoding; this only wraps the string as {"image_base64": …}.
        val body = Gson().toJson(mapOf("image_base64" to base64Image))
        post("upload_profile_picture", body, UploadAvatarResponse::class.java, callback)
    }

    /**
     * No fields are sent; the request carries only the session headers that post adds.
     */
    fun deleteAccount(callback: ApiCallback<BaseResponse>) =
        post("delete_account", "{}", BaseResponse::class.java, callback)

    /**
     * Sent as given; it goes through post, so the session headers are attached like any other
     * request.
     */
    fun forgotPassword(bodyJson: String, callback: ApiCallback<BaseResponse>) =
        post("forgot_password", bodyJson, BaseResponse::class.java, callback)

    /**
     * The response is decoded as RegisterResponse instead of BaseResponse.
     */
    fun register(bodyJson: String, callback: ApiCallback<RegisterResponse>) =
        post("register", bodyJson, RegisterResponse::class.java, callback)

    // In-app notification feed + controls.
    fun getNotifications(context: Context, callback: ApiCallback<NotificationsResponse>) =
        get("notifications", NotificationsResponse::class.java, callback)

    /** Mark one notification read, or all of them when {@code all} is true. */
    fun markNotificationRead(id: Int, all: Boolean = false, callback: ApiCallback<BaseResponse>) {
        // all is sent as 1 or 0, not as a JSON boolean, and the id is still included, for example
        // {"id":0,"all":1}.
        val body = Gson().toJson(mapOf("id" to id, "all" to if (all) 1 else 0))
        post("mark_notification_read", body, BaseResponse::class.java, callback)
    }

    /** Move a read notification back to the unread state. */
    fun markNotificationUnread(id: Int, callback: ApiCallback<BaseResponse>) {
        val body = Gson().toJson(mapOf("id" to id))
        post("mark_notification_unread", body, BaseResponse::class.java, callback)
    }

    /**
     * Uses the same id and 1-or-0 all encoding as markNotificationRead.
     */
    fun deleteNotification(id: Int, all: Boolean = false, callback: ApiCallback<BaseResponse>) {
        val body = Gson().toJson(mapOf("id" to id, "all" to if (all) 1 else 0))
        post("delete_notification", body, BaseResponse::class.java, callback)
    }

    /** Register the firebase token with the server so it can target this device. */
    fun registerDeviceToken(fcmToken: String, callback: ApiCallback<BaseResponse>? = null) {
        // The token is sent under the key "fcm_token".
        val body = gson.toJson(mapOf("fcm_token" to fcmToken))
        // post needs a non-null callback, so this adapter forwards to the optional one; when none
        // is given, the result is dropped.
        post("register_device", body, BaseResponse::class.java, object : ApiCallback<BaseResponse> {
            override fun onSuccess(result: BaseResponse) { callback?.onSuccess(result) }
            override fun onError(error: String) { callback?.onError(error) }
        })
    }
}
