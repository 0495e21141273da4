/*
 * Runs the patient sign-in screen: a username and password form with a show/hide toggle, a theme
 * switch, a forgot-password dialog and an optional biometric shortcut, all reading and writing the
 * app's shared SessionManager. Every sign-in path ends in attemptLogin, which checks the fields,
 * posts a JSON body to the "login" endpoint and, on a successful reply with a user, stores the
 * session and replaces this screen with MainActivity. The biometric shortcut only refills the two
 * fields from stored credentials and calls attemptLogin, so it needs credentials saved by an
 * earlier successful login. Views are bound once in onCreate, before any listener or callback can
 * touch them.
 */
package com.melrelin.hospital.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.melrelin.hospital.MelrelinHospitalApp
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.BaseResponse
import com.melrelin.hospital.api.LoginResponse
import com.melrelin.hospital.data.SessionManager
import com.melrelin.hospital.ui.view.ThreeDotsLoaderView

class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var loaderView: ThreeDotsLoaderView
    private lateinit var tvError: TextView
    private lateinit var btnTogglePasswordVisibility: ImageButton
    private lateinit var btnForgotPassword: TextView
    /**
     * Starts false to match the masked field; each toggle click flips it first, then picks the
     * transformation and icon from the new value.
     */
    private var isPasswordVisible = false

    private lateinit var llBiometricLogin: LinearLayout
    private lateinit var ivBiometricIcon: ImageView
    private lateinit var tvBiometricText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The session is fetched once here and passed to every helper, so all sign-in paths read
        // and write the same SessionManager.
        val app = MelrelinHospitalApp.instance
        val session = app.sessionManager

        // Animate card entrance
        val card = findViewById<View>(R.id.login_card)
        val slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom)
        card.startAnimation(slideUp)

        // Views
        etUsername = findViewById(R.id.et_username)
        etPassword = findViewById(R.id.et_password)
        btnLogin = findViewById(R.id.btn_login)
        loaderView = findViewById(R.id.login_progress)
        tvError = findViewById(R.id.tv_login_error)
        btnForgotPassword = findViewById(R.id.btn_forgot_password)
        btnTogglePasswordVisibility = findViewById(R.id.btn_toggle_password_visibility)

        btnTogglePasswordVisibility.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                // HideReturnsTransformationMethod shows characters as typed, so this reveals the
                // password; the icon switches to "visibility off" so the next tap masks it again.
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                btnTogglePasswordVisibility.setImageResource(R.drawable.ic_visibility_off)
            } else {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                btnTogglePasswordVisibility.setImageResource(R.drawable.ic_visibility)
            }
            // Maintain cursor position at the end
            etPassword.setSelection(etPassword.text.length)
        }

        llBiometricLogin = findViewById(R.id.ll_biometric_login)
        ivBiometricIcon = findViewById(R.id.iv_biometric_icon)
        tvBiometricText = findViewById(R.id.tv_biometric_text)

        // Must run after the three biometric views above are bound, because it sets their image,
        // text and visibility.
        setupBiometricLogin(session)

        // Register navigator
        findViewById<TextView>(R.id.btn_go_register).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        
        // Theme mode toggle
        val btnToggleTheme = findViewById<ImageButton>(R.id.btn_toggle_theme)
        btnToggleTheme.setOnClickListener {
            toggleThemeMode(session)
        }

        // Forgot Password trigger
        btnForgotPassword.setOnClickListener {
            showForgotPasswordDialog()
        }

        // Login button
        btnLogin.setOnClickListener {
            attemptLogin(session)
        }
    }

    /**
     * Shows the biometric row only when all four checks pass: the device reports BIOMETRIC_SUCCESS
     * for strong or weak biometrics, biometrics are enabled in the session, and both the stored
     * username and password are non-empty. Otherwise the row is GONE and gets no click listener.
     * For example, if biometrics are enabled but the stored password is empty, the row stays
     * hidden.
     */
    private fun setupBiometricLogin(session: SessionManager) {
        val biometricManager = BiometricManager.from(this)
        val canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.BIOMETRIC_WEAK)

        // The icon depends only on whether the device declares a face feature, not on which sensor
        // is enrolled, so a device with both face and fingerprint gets the face icon.
        val hasFace = packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_FACE)

        if (hasFace) {
            ivBiometricIcon.setImageResource(R.drawable.ic_face_unlock)
        } else {
            ivBiometricIcon.setImageResource(R.drawable.ic_fingerprint)
        }
        // This one label feeds the row text and, through launchBiometricPrompt, the prompt title,
        // subtitle and error toasts; for example, the title becomes "Biometric unlock Login".
        val name = "Biometric unlock"

        tvBiometricText.text = name

        // The credentials are read once and captured by the click listener, so values saved later
        // are only picked up the next time this method runs.
        val savedUser = session.getBiometricUsername()
        val savedPass = session.getBiometricPassword()
        
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS && session.isBiometricEnabled() && savedUser.isNotEmpty() && savedPass.isNotEmpty()) {
            llBiometricLogin.visibility = View.VISIBLE
            llBiometricLogin.setOnClickListener {
                launchBiometricPrompt(session, savedUser, savedPass, name)
            }
        } else {
            llBiometricLogin.visibility = View.GONE
        }
    }

    /**
     * Callbacks run on the main executor, so they can touch views directly. On success the stored
     * credentials go through the normal password login, so a stale stored password fails the same
     * way a typed one would.
     */
    private fun launchBiometricPrompt(session: SessionManager, username: String, pass: String, biometricTypeName: String) {
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // Populate fields and execute login immediately
                    etUsername.setText(username)
                    etPassword.setText(pass)
                    attemptLogin(session)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Cancelling the prompt or pressing "Use Password" is a deliberate choice to
                    // type the credentials, so only other errors produce a toast.
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        Toast.makeText(this@LoginActivity, "$biometricTypeName error: $errString", Toast.LENGTH_SHORT).show()
                    }
                }

                // This fires when a biometric is rejected but the prompt stays open, so the toast
                // can appear several times before success or an error ends the prompt.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(this@LoginActivity, "Authentication failed. Try again.", Toast.LENGTH_SHORT).show()
                }
            })

        // Device credentials are not an allowed authenticator here, so PromptInfo.Builder requires
        // negative button text; build() rejects a prompt without it.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("$biometricTypeName Login")
            .setSubtitle("Authenticate using your $biometricTypeName to access Melrelin Patient Portal")
            .setNegativeButtonText("Use Password")
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Only two modes alternate: any stored value other than THEME_DARK, including an unset one,
     * leads to dark. The choice is saved first and then applied app-wide through
     * AppCompatDelegate, which recreates running activities in the new mode.
     */
    private fun toggleThemeMode(session: SessionManager) {
        val currentMode = session.getThemeMode()
        val nextMode = if (currentMode == SessionManager.THEME_DARK) SessionManager.THEME_LIGHT else SessionManager.THEME_DARK
        session.setThemeMode(nextMode)
        
        if (nextMode == SessionManager.THEME_DARK) {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    private fun showForgotPasswordDialog() {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_forgot_credentials, null)
        dialog.setContentView(dialogView)
        
        // The transparent window lets the inflated layout's own background show. The width is 92%
        // of the screen: on a 1080 px screen, 993.6 truncates to 993 px.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        val etForgotEmail = dialogView.findViewById<EditText>(R.id.et_forgot_email)
        val llForgotLoading = dialogView.findViewById<LinearLayout>(R.id.ll_forgot_loading)
        val llForgotActions = dialogView.findViewById<LinearLayout>(R.id.ll_forgot_actions)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel_forgot)
        val btnSubmit = dialogView.findViewById<Button>(R.id.btn_submit_forgot)

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        btnSubmit.setOnClickListener {
            // Only emptiness after trimming is checked here; the address format is not validated
            // before sending.
            val emailVal = etForgotEmail.text.toString().trim()
            if (emailVal.isEmpty()) {
                etForgotEmail.error = "Please enter your email"
                return@setOnClickListener
            }

            // Show loading state
            llForgotLoading.visibility = View.VISIBLE
            llForgotActions.visibility = View.GONE
            // While the request runs, the dialog cannot be dismissed by back presses or outside
            // taps. onError restores the actions and cancelability so the user can retry, while
            // onSuccess simply dismisses.
            dialog.setCancelable(false)

            val payloadMap = mapOf("email" to emailVal)
            val jsonPayload = Gson().toJson(payloadMap)

            ApiClient.forgotPassword(jsonPayload, object : ApiClient.ApiCallback<BaseResponse> {
                override fun onSuccess(result: BaseResponse) {
                    dialog.dismiss()
                    Toast.makeText(
                        this@LoginActivity,
                        result.message ?: "Password reset instructions dispatched to your email.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onError(error: String) {
                    llForgotLoading.visibility = View.GONE
                    llForgotActions.visibility = View.VISIBLE
                    dialog.setCancelable(true)
                    Toast.makeText(this@LoginActivity, error, Toast.LENGTH_LONG).show()
                }
            })
        }

        dialog.show()
    }

    /**
     * Both fields are trimmed, so a password with leading or trailing spaces is sent without them,
     * and that trimmed form is what gets stored for biometric login.
     */
    private fun attemptLogin(session: SessionManager) {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()

        if (username.isEmpty() || password.isEmpty()) {
            tvError.visibility = View.VISIBLE
            tvError.text = "Please enter both username and password"
            return
        }

        tvError.visibility = View.GONE
        // INVISIBLE keeps the button's space in the layout so the loader appears in its place, and
        // an invisible button takes no taps while the request is pending.
        btnLogin.visibility = View.INVISIBLE
        loaderView.visibility = View.VISIBLE

        val deviceToken = session.getDeviceToken()
        val payloadMap = mutableMapOf<String, String>(
            "username" to username,
            "password" to password
        )
        // The FCM token is optional: with an empty stored token the key is omitted and the body is
        // just {"username":"…","password":"…"}.
        if (deviceToken.isNotEmpty()) {
            payloadMap["fcm_token"] = deviceToken
        }

        val jsonPayload = Gson().toJson(payloadMap)

        val callback = object : ApiClient.ApiCallback<LoginResponse> {
            override fun onSuccess(data: LoginResponse) {
                btnLogin.visibility = View.VISIBLE
                loaderView.visibility = View.GONE
                // The reply must have both a "success" status and a non-null user. A success
                // status without a user falls to the else branch and shows the server message or
                // the fallback text.
                if (data.status == "success" && data.user != null) {
                    val user = data.user
                    
                    // Register the stored FCM token
                    if (deviceToken.isNotEmpty()) {
                        // This runs only when a token was also included in the login body.
                        ApiClient.registerDeviceToken(deviceToken)
                    }

                    // Store session values
                    session.saveUserSession(
                        token = data.token ?: "",
                        patientId = user.resolvedPatientId,
                        patientCode = user.patientCode,
                        patientName = user.patientName,
                        email = user.email ?: "",
                        phone = user.phone ?: "",
                        gender = user.gender ?: "",
                        bloodGroup = user.bloodGroup ?: "",
                        currency = data.hospital?.currencySymbol?.takeIf { it.isNotEmpty() } ?: "Rs",
                        hospitalName = data.hospital?.name ?: "Melrelin Hospital",
                        image = user.image,
                        isEmailVerified = user.isEmailVerified ?: false,
                        newEmailPending = user.newEmailPending
                    )
                    
                    // Store credentials for biometric login
                    if (session.isBiometricEnabled()) {
                        // Both branches keep the credentials from this login, so if biometrics are
                        // enabled later, setupBiometricLogin can show the row on the next launch.
                        session.saveBiometricCredentials(username, password)
                    } else {
                        // Save for future optional setup
                        session.setBiometricUsername(username)
                        session.setBiometricPassword(password)
                    }

                    // Success Toast
                    val greeting = "Welcome back, ${user.patientName}!"
                    Toast.makeText(this@LoginActivity, greeting, Toast.LENGTH_SHORT).show()

                    // Launch Main Shell
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // Finishing removes the login screen, so pressing back from MainActivity does
                    // not return here.
                    finish()
                } else {
                    tvError.visibility = View.VISIBLE
                    tvError.text = data.message ?: "Invalid username or password"
                }
            }

            // Restores the button and loader exactly as onSuccess does, then shows the error text
            // unchanged.
            override fun onError(error: String) {
                btnLogin.visibility = View.VISIBLE
                loaderView.visibility = View.GONE
                tvError.visibility = View.VISIBLE
                tvError.text = error
            }
        }

        // The request is sent only after the loading state is set and the callback is built; both
        // callback paths undo that loading state.
        ApiClient.post("login", jsonPayload, LoginResponse::class.java, callback)
    }
}
