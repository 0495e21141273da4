/*
 * Drives the account screens end to end under Robolectric, against the in-process server that
 * AppTest starts and points the app at. Each test opens real activities, types into their fields
 * and clicks their views, then uses await to pump the main looper until the server's reply has
 * been handled. Results are checked through on-screen text, field errors, toasts, started intents
 * and the stored session. The last test swaps in a local server that answers every request with
 * status "error", to show that each profile action treats such a reply as a refusal even with HTTP
 * 200.
 */
package com.melrelin.hospital

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.melrelin.hospital.ui.LegalViewerActivity
import com.melrelin.hospital.ui.LoginActivity
import com.melrelin.hospital.ui.MainActivity
import com.melrelin.hospital.ui.ProfileActivity
import com.melrelin.hospital.ui.RegisterActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    /**
     * A getter, so each read returns the newest toast text rather than one captured earlier.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Sets Robolectric's biometric manager shadow, which decides whether the login screen offers
     * biometric sign-in and whether the profile prompt can run.
     */
    private fun biometrics(available: Boolean) = Shadow.extract<ShadowBiometricManager>(
        MelrelinHospitalApp.instance.getSystemService(BiometricManager::class.java)).setCanAuthenticate(available)

    @Test
    fun signInChecksFieldsShowsRefusalAndSavesSession() {
        // Credentials are saved first, so that the hidden biometric row below is due to the device
        // alone and not to missing credentials.
        session.saveBiometricCredentials(DEMO_USER, DEMO_PASSWORD)
        biometrics(false)
        val login = open(LoginActivity::class.java)
        // Saved credentials offer nothing on a device that cannot authenticate.
        assertEquals(View.GONE, login.findViewById<View>(R.id.ll_biometric_login).visibility)
        // Empty fields are refused locally before any request, which is why this check needs no
        // await.
        login.click(R.id.btn_login)
        assertEquals("Please enter both username and password", login.text(R.id.tv_login_error))
        login.findViewById<EditText>(R.id.et_username).setText(DEMO_USER)
        login.findViewById<EditText>(R.id.et_password).setText("wrong")
        login.click(R.id.btn_login)
        // A wrong password needs a server round trip, hence the await; the session must stay
        // signed out afterwards.
        await("refusal") { login.text(R.id.tv_login_error) == "Invalid username or password" }
        assertFalse(session.isLoggedIn())
        login.findViewById<EditText>(R.id.et_password).setText(DEMO_PASSWORD)
        login.click(R.id.btn_login)
        // Success finishes the login activity after starting MainActivity; the checks then confirm
        // the welcome toast and that the session now holds a token and the patient code.
        await("sign-in") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertEquals("Welcome back, Asha Verma!", toast)
        assertTrue(session.isLoggedIn() && session.getAuthToken().isNotEmpty())
        assertEquals("PT0001", session.getPatientCode())
    }

    @Test
    fun themeToggleFlipsTheStoredTheme() {
        val login = open(LoginActivity::class.java)
        // Each tap flips the stored theme and applies it through AppCompatDelegate: from the
        // default, one tap gives dark and night mode, and a second returns to light.
        login.click(R.id.btn_toggle_theme)
        assertEquals("dark", session.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        login.click(R.id.btn_toggle_theme)
        assertEquals("light", session.getThemeMode())
    }

    @Test
    fun forgotPasswordRefusesUnknownEmailAndAcceptsKnown() {
        open(LoginActivity::class.java).click(R.id.btn_forgot_password)
        // The forgot-password form is the latest dialog shown, so its fields are looked up in the
        // dialog, not in the activity.
        val dialog = ShadowDialog.getLatestDialog()
        val email = dialog.findViewById<EditText>(R.id.et_forgot_email)
        val submit = dialog.findViewById<View>(R.id.btn_submit_forgot)
        // An empty email is refused with a field error before any request is made.
        submit.performClick()
        assertEquals("Please enter your email", email.error?.toString())
        email.setText("nobody@melrelin.test")
        submit.performClick()
        // An unknown email is refused by a toast from the server reply, and the dialog stays open
        // for another try.
        await("refusal") { toast == "No account uses this email." }
        assertTrue(dialog.isShowing)
        email.setText(DEMO_USER)
        submit.performClick()
        // A known email closes the dialog and confirms by toast.
        await("acceptance") { !dialog.isShowing }
        assertEquals("Password reset instructions were sent to $DEMO_USER.", toast)
    }

    @Test
    fun registerChecksFieldsThenCreatesAccountAndRefusesTakenEmail() {
        val reg = open(RegisterActivity::class.java)
        // Fills every registration field, sets the terms box and submits, returning the error
        // line; each call overwrites all fields, so one case cannot leak into the next.
        fun submit(name: String, email: String, password: String, confirm: String, terms: Boolean = true): String {
            reg.findViewById<EditText>(R.id.et_reg_name).setText(name)
            reg.findViewById<EditText>(R.id.et_reg_email).setText(email)
            reg.findViewById<EditText>(R.id.et_reg_password).setText(password)
            reg.findViewById<EditText>(R.id.et_reg_confirm_password).setText(confirm)
            reg.findViewById<CheckBox>(R.id.cb_terms).isChecked = terms
            reg.click(R.id.btn_submit_register)
            return reg.text(R.id.tv_reg_error)
        }
        // The rules fire in order (name, email format, password length, match, terms), and each
        // case breaks only the rule it names; for example "abc" has three characters against a
        // minimum of four.
        assertEquals("Please enter your full legal name", submit(" ", "ann@melrelin.test", "pass", "pass"))
        assertEquals("Please enter a valid email address", submit("Ann Lee", "ann.melrelin.test", "pass", "pass"))
        assertEquals("Password must be at least 4 characters long", submit("Ann Lee", "ann@melrelin.test", "abc", "abc"))
        assertEquals("Passwords do not match", submit("Ann Lee", "ann@melrelin.test", "pass", "pasS"))
        assertTrue(submit("Ann Lee", "ann@melrelin.test", "pass", "pass", false).startsWith("You must accept"))
        // A valid form succeeds with a dialog whose message carries the new patient code.
        submit("Ann Lee", "ann@melrelin.test", "pass", "pass")
        await("registration") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("PT9001"))
        // An address already in use, written here in upper case, is refused with the server's
        // message.
        submit("Kiran", "KIRAN@melrelin.test", "pass", "pass")
        await("refusal") { reg.text(R.id.tv_reg_error) == "An account with this email already exists." }
    }

    @Test
    fun legalViewerFallsBackToBuiltInText() {
        val reg = open(RegisterActivity::class.java)
        reg.click(R.id.btn_link_terms)
        // The terms link starts LegalViewerActivity; building it from that very intent gives it
        // whatever the link passed.
        val terms = Robolectric.buildActivity(LegalViewerActivity::class.java, shadowOf(reg).nextStartedActivity).setup().get()
        val web = terms.findViewById<WebView>(R.id.web_view_legal)
        // Only the main-frame flag matters here: the failure simulated is the page itself not
        // loading, not a sub-resource.
        val mainFrame = object : WebResourceRequest {
            override fun getUrl() = Uri.EMPTY
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Calling the client's error handler directly simulates a failed load with no network; a
        // null error is passed.
        web.webViewClient.onReceivedError(web, mainFrame, null)
        assertEquals(View.VISIBLE, terms.findViewById<View>(R.id.sv_legal_fallback).visibility)
        assertEquals("Terms & Conditions", terms.text(R.id.tv_fallback_heading))
        assertTrue(terms.text(R.id.tv_fallback_body).contains("Terms & Conditions of Clinical Care"))
        // Without a URL the privacy text shows at once.
        assertTrue(open(LegalViewerActivity::class.java).text(R.id.tv_fallback_body).contains("Data Privacy Policy"))
    }

    @Test
    fun profileShowsSessionValuesThenServerValuesAndEditsEmail() {
        signIn()
        // The server's name is changed first, so the two sources can be told apart: session value
        // while offline, server value once loaded.
        server.data.objects("patients")[0].addProperty("patient_name", "Asha V")
        // Loopback port 1 makes the profile load fail, so the screen keeps the values the session
        // holds.
        session.setServerUrl("http://127.0.0.1:1/api/")
        val offline = open(ProfileActivity::class.java)
        assertEquals("Asha Verma", offline.text(R.id.tv_patient_name))
        assertEquals("Email: $DEMO_USER", offline.text(R.id.tv_email))
        // Restoring the server URL lets the next profile screen load from the server.
        session.setServerUrl(server.baseUrl)
        val profile = open(ProfileActivity::class.java)
        // The address is awaited because only the server reply carries it.
        await("the profile") { profile.text(R.id.tv_address) == "Address: 12 Lake Road, Melrelin" }
        assertEquals("Asha V", profile.text(R.id.tv_patient_name))
        profile.click(R.id.btn_edit_profile)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_edit_email).setText("asha.new@melrelin.test")
        // Saving a new email does not change it at once: the session stores it as pending and the
        // screen shows a notice.
        dialog.findViewById<View>(R.id.btn_save_profile).performClick()
        await("the pending notice") { profile.findViewById<View>(R.id.ll_pending_email_notice).visibility == View.VISIBLE }
        assertFalse(dialog.isShowing)
        assertEquals("asha.new@melrelin.test", session.getNewEmailPending())
    }

    @Test
    fun changePasswordChecksFieldsAndRefusesWrongCurrentPassword() {
        signIn()
        open(ProfileActivity::class.java).click(R.id.btn_change_password)
        val dialog = ShadowDialog.getLatestDialog()
        val (current, next, confirm) = listOf(R.id.et_current_password, R.id.et_new_password, R.id.et_confirm_new_password)
            .map { dialog.findViewById<EditText>(it) }
        val save = dialog.findViewById<View>(R.id.btn_save_password)
        // Checks run in order (current filled, new at least six characters, confirmation
        // matching), so each fix lets the next rule speak; "12345" has five characters, one short.
        save.performClick()
        assertEquals("Enter current password", current.error?.toString())
        current.setText("wrong")
        next.setText("12345")
        save.performClick()
        assertEquals("Password must be at least 6 characters", next.error?.toString())
        next.setText("newpass1")
        confirm.setText("newpass2")
        save.performClick()
        assertEquals("Passwords do not match", confirm.error?.toString())
        confirm.setText("newpass1")
        // Only now does a request go out; the server refuses the wrong current password and the
        // dialog stays open.
        save.performClick()
        await("refusal") { toast == "Failed: The current password is incorrect." }
        assertTrue(dialog.isShowing)
        current.setText(DEMO_PASSWORD)
        save.performClick()
        await("change") { !dialog.isShowing }
        assertEquals("Password changed.", toast)
    }

    @Test
    fun pickedAvatarIsUploaded() {
        signIn()
        val profile = open(ProfileActivity::class.java)
        // Editing the avatar starts a picker for a result; the test answers it with a local PNG
        // file URI as if the user had chosen it.
        profile.click(R.id.btn_edit_avatar)
        val picker = shadowOf(profile).peekNextStartedActivityForResult().intent
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("stubs/avatar.png").absoluteFile)))
        await("upload") { toast == "Profile picture updated." }
        // The stored image becomes the path the server returned for the upload.
        assertTrue(session.getPatientImage().startsWith("uploads/patient_images/patient_1_"))
    }

    @Test
    fun biometricSwitchSignOutAndBiometricSignIn() {
        signIn()
        biometrics(true)
        val profile = open(ProfileActivity::class.java)
        val switch = profile.findViewById<CompoundButton>(R.id.switch_biometric)
        // Turning the switch on only prompts; the setting stays off until the prompt succeeds.
        switch.isChecked = true
        await("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertFalse(session.isBiometricEnabled())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await("enabling") { session.isBiometricEnabled() }

        // Sign-out must clear the session yet keep the server URL, and biometric sign-in must
        // still work below without a typed password.
        profile.click(R.id.btn_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("sign-out") { !session.isLoggedIn() }
        assertEquals(server.baseUrl, session.getServerUrl())
        assertEquals(LoginActivity::class.java.name, shadowOf(profile).nextStartedActivity.component?.className)

        val login = open(LoginActivity::class.java)
        // Tapping the biometric row prompts, and a successful prompt alone signs in.
        login.click(R.id.ll_biometric_login)
        await("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await("sign-in") { login.isFinishing }
        assertTrue(session.isLoggedIn())
    }

    @Test
    fun deleteAccountClearsSessionAndKillsToken() {
        signIn()
        // The token is kept before deletion so the test can show afterwards that the server no
        // longer accepts it.
        val token = session.getAuthToken()
        val profile = open(ProfileActivity::class.java)
        profile.click(R.id.btn_delete_account)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("deletion") { !session.isLoggedIn() }
        assertEquals(server.baseUrl, session.getServerUrl())
        assertEquals(LoginActivity::class.java.name, shadowOf(profile).nextStartedActivity.component?.className)
        // A raw request with the old bearer token must get 401 from the profile endpoint.
        val old = URL(server.baseUrl + "profile").openConnection() as HttpURLConnection
        old.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, old.responseCode)
    }

    @Test
    fun profileActionsTakeNonSuccessRepliesAsRefusals() {
        signIn()
        val profile = open(ProfileActivity::class.java)
        // A second HttpServer on a free loopback port answers every path with HTTP 200 and status
        // "error", so only the body's status can mark failure.
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        refusing.createContext("/") { exchange ->
            val body = """{"status": "error", "message": "On hold."}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        refusing.start()
        try {
            session.setServerUrl("http://127.0.0.1:${refusing.address.port}/api/")
            profile.click(R.id.btn_delete_account)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            await("the deletion's refusal") { toast == "Account deletion failed: On hold." }
            // A refused deletion leaves the user signed in.
            assertTrue(session.isLoggedIn())

            profile.click(R.id.btn_change_password)
            val password = ShadowDialog.getLatestDialog()
            password.findViewById<EditText>(R.id.et_current_password).setText(DEMO_PASSWORD)
            listOf(R.id.et_new_password, R.id.et_confirm_new_password).forEach { password.findViewById<EditText>(it).setText("newpass1") }
            password.findViewById<View>(R.id.btn_save_password).performClick()
            await("the password's refusal") { toast == "Failed: On hold." }
            // On refusal the password dialog stays open.
            assertTrue(password.isShowing)

            profile.click(R.id.btn_edit_profile)
            // Saving the edit dialog unchanged is enough to reach the server.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_save_profile).performClick()
            await("the edit's refusal") { toast == "Update failed: On hold." }

            val image = session.getPatientImage()
            profile.click(R.id.btn_edit_avatar)
            val picker = shadowOf(profile).peekNextStartedActivityForResult().intent
            shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("stubs/avatar.png").absoluteFile)))
            await("the upload's refusal") { toast == "Photo update failed: On hold." }
            // A refused upload leaves the stored image path unchanged.
            assertEquals(image, session.getPatientImage())
        } finally {
            // Stopped in finally, so a failed check does not leave the port bound.
            refusing.stop(0)
        }
    }
}
