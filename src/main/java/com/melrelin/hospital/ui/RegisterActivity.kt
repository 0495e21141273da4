/*
 * Collects patient sign-up details, checks them on the device, and posts them as JSON through
 * ApiClient.register. attemptRegister stops at the first failed check and reports it through
 * showError. Once all checks pass, it swaps the submit button for a loader until a callback
 * arrives, and both outcomes restore the button. A successful reply opens a dialog that can only
 * be left by closing this screen, while a rejected or failed request reuses showError. The terms
 * and privacy links open LegalViewerActivity with title, URL and type extras.
 */
package com.melrelin.hospital.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.RegisterResponse
import com.melrelin.hospital.ui.view.ThreeDotsLoaderView

class RegisterActivity : AppCompatActivity() {

    private lateinit var etName: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPhone: EditText
    private lateinit var spinnerGender: Spinner
    private lateinit var etPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var cbTerms: CheckBox
    private lateinit var btnSubmit: Button
    private lateinit var loaderView: ThreeDotsLoaderView
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        findViewById<ImageButton>(R.id.btn_back_register).setOnClickListener { finish() }
        // Both the back button and the login link just finish, returning to the screen that opened
        // registration.
        findViewById<TextView>(R.id.btn_go_login).setOnClickListener { finish() }

        etName = findViewById(R.id.et_reg_name)
        etEmail = findViewById(R.id.et_reg_email)
        etPhone = findViewById(R.id.et_reg_phone)
        spinnerGender = findViewById(R.id.spinner_reg_gender)
        etPassword = findViewById(R.id.et_reg_password)
        etConfirmPassword = findViewById(R.id.et_reg_confirm_password)
        cbTerms = findViewById(R.id.cb_terms)
        btnSubmit = findViewById(R.id.btn_submit_register)
        loaderView = findViewById(R.id.reg_progress)
        tvError = findViewById(R.id.tv_reg_error)

        // Setup Gender spinner
        val genders = listOf("Male", "Female", "Other")
        // The first entry, "Male", is the spinner's initial selection, so the list order sets the
        // default gender.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, genders)
        spinnerGender.adapter = adapter

        // Terms & privacy links open in the legal viewer
        findViewById<TextView>(R.id.btn_link_terms).setOnClickListener {
            openLegalViewer(
                "Terms & Conditions",
                "https://hospital.example/page/terms-conditions",
                "terms"
            )
        }
        findViewById<TextView>(R.id.btn_link_privacy).setOnClickListener {
            openLegalViewer(
                "Privacy Policy",
                "https://hospital.example/page/privacy-policy",
                "privacy"
            )
        }

        btnSubmit.setOnClickListener {
            attemptRegister()
        }
    }

    /**
     * The type extra is passed next to the title and URL so the viewer can tell the two documents
     * apart.
     */
    private fun openLegalViewer(title: String, url: String, type: String) {
        val intent = Intent(this, LegalViewerActivity::class.java)
        intent.putExtra(LegalViewerActivity.EXTRA_TITLE, title)
        intent.putExtra(LegalViewerActivity.EXTRA_URL, url)
        intent.putExtra(LegalViewerActivity.EXTRA_TYPE, type)
        startActivity(intent)
    }

    private fun attemptRegister() {
        val name = etName.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val mobile = etPhone.text.toString().trim()
        // selectedItem is null only when nothing is selected, and then "Male" is sent.
        val gender = spinnerGender.selectedItem?.toString() ?: "Male"
        // Passwords are trimmed before checking and sending, so "  abc " becomes "abc" and fails
        // the length rule.
        val password = etPassword.text.toString().trim()
        val confirm = etConfirmPassword.text.toString().trim()

        // The checks run in a fixed order and return at the first failure, so only one message
        // shows at a time.
        if (name.isEmpty()) {
            showError("Please enter your full legal name")
            return
        }
        // matches() requires the whole trimmed string to fit the platform email pattern, not just
        // part of it.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError("Please enter a valid email address")
            return
        }
        if (password.length < 4) {
            showError("Password must be at least 4 characters long")
            return
        }
        // Both values are compared after trimming, so only differences inside the text count as a
        // mismatch.
        if (password != confirm) {
            showError("Passwords do not match")
            return
        }
        if (!cbTerms.isChecked) {
            showError("You must accept the Terms and Conditions and Privacy Policy to register")
            return
        }

        // INVISIBLE keeps the button's space in the layout while the loader shows, and it also
        // blocks a second tap during the request.
        tvError.visibility = View.GONE
        btnSubmit.visibility = View.INVISIBLE
        loaderView.visibility = View.VISIBLE

        // terms_accepted is always 1 because this line is reached only when the checkbox is
        // ticked.
        val payload = mapOf(
            "patient_name" to name,
            "email" to email,
            "mobileno" to mobile,
            "gender" to gender,
            "password" to password,
            "terms_accepted" to 1
        )
        // Gson turns the map into a flat JSON object, with one field per key above.
        val jsonBody = Gson().toJson(payload)

        ApiClient.register(jsonBody, object : ApiClient.ApiCallback<RegisterResponse> {
            override fun onSuccess(result: RegisterResponse) {
                // The button and loader are restored in both callbacks so the user can try again.
                btnSubmit.visibility = View.VISIBLE
                loaderView.visibility = View.GONE

                // Any status other than "success" counts as a failure, showing the server's
                // message or a default.
                if (result.status == "success") {
                    showSuccessDialog(email, result.message)
                } else {
                    showError(result.message ?: "Registration failed")
                }
            }

            override fun onError(error: String) {
                btnSubmit.visibility = View.VISIBLE
                loaderView.visibility = View.GONE
                showError(error)
            }
        })
    }

    /**
     * The dialog cannot be cancelled, so its only button decides the exit: it finishes this
     * screen. The server's message, or a default, comes before fixed verification text that names
     * the entered email.
     */
    private fun showSuccessDialog(email: String, msg: String?) {
        AlertDialog.Builder(this)
            .setTitle("Registration Successful!")
            .setMessage((msg ?: "Your patient account has been created.") + "\n\nA verification email has been sent to $email with a 10-minute expiry link. Please verify your email to unlock all patient features.")
            .setCancelable(false)
            .setPositiveButton("Go to Login") { _, _ ->
                finish()
            }
            .show()
    }

    /**
     * The error stays visible until all checks pass on a later attempt, where it is hidden again.
     */
    private fun showError(msg: String) {
        tvError.visibility = View.VISIBLE
        tvError.text = msg
    }
}
