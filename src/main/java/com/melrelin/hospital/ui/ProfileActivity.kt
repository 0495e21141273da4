/*
 * Shows the signed-in patient's profile card and account settings, and lets the patient change the
 * avatar, contact details, password, theme and biometric sign-in, and sign out or delete the
 * account. onCreate first fills the card from values held by the session manager. loadProfile then
 * asks the server for the full profile, overwrites the card, keeps the result in currentProfile
 * and writes image and email-verification state back to the session. The edit dialog prefers
 * currentProfile over session values, and a successful save calls loadProfile again. Each server
 * write (avatar, profile, password, deletion) shows a LoadingDialog that both callbacks dismiss,
 * and a reply whose status is not "success" goes down the same onError path.
 */
package com.melrelin.hospital.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.melrelin.hospital.MelrelinHospitalApp
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.data.SessionManager
import com.melrelin.hospital.ui.view.LoadingDialog
import com.melrelin.hospital.utils.ImageLoader
import java.io.ByteArrayOutputStream

class ProfileActivity : AppCompatActivity() {

    /**
     * View references bound once in onCreate. Reading any of them before setContentView and the
     * findViewById calls throws UninitializedPropertyAccessException, so new code that touches
     * them must run after that point.
     */
    private lateinit var tvCardHospitalName: TextView
    private lateinit var tvPatientName: TextView
    private lateinit var tvPatientCode: TextView
    private lateinit var tvBloodGroup: TextView
    private lateinit var tvGenderAge: TextView
    private lateinit var tvPhone: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvAddress: TextView
    private lateinit var tvGuardian: TextView
    private lateinit var tvAllergies: TextView
    private lateinit var ivPatientAvatar: ImageView
    private lateinit var btnEditAvatar: ImageView
    private lateinit var tvEmailStatusBadge: TextView
    private lateinit var llPendingEmailNotice: android.widget.LinearLayout
    private lateinit var tvPendingEmailNotice: TextView

    /**
     * Last profile returned by a successful server load, null until then. The edit dialog reads it
     * for prefilled values and falls back to session values while it is null.
     */
    private var currentProfile: com.melrelin.hospital.api.PatientProfile? = null

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity is started, as the Activity Result API requires. The picker is filtered by the MIME
     * type passed to launch. A null Uri means the user backed out, and nothing happens.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { handleSelectedAvatar(it) }
    }

    /**
     * Binds views, shows cached session data, wires every button and finally starts the network
     * load. The load comes last because its callback writes into views that must already be bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val app = MelrelinHospitalApp.instance
        val session = app.sessionManager

        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        btnBack.setOnClickListener { finish() }

        tvCardHospitalName = findViewById(R.id.tv_card_hospital_name)
        tvPatientName = findViewById(R.id.tv_patient_name)
        tvPatientCode = findViewById(R.id.tv_patient_code)
        tvBloodGroup = findViewById(R.id.tv_blood_group)
        tvGenderAge = findViewById(R.id.tv_gender_age)
        tvPhone = findViewById(R.id.tv_phone)
        tvEmail = findViewById(R.id.tv_email)
        tvAddress = findViewById(R.id.tv_address)
        tvGuardian = findViewById(R.id.tv_guardian)
        tvAllergies = findViewById(R.id.tv_allergies)
        ivPatientAvatar = findViewById(R.id.iv_patient_avatar)
        btnEditAvatar = findViewById(R.id.btn_edit_avatar)
        tvEmailStatusBadge = findViewById(R.id.tv_email_status_badge)
        llPendingEmailNotice = findViewById(R.id.ll_pending_email_notice)
        tvPendingEmailNotice = findViewById(R.id.tv_pending_email_notice)

        // Populate session data immediately
        tvCardHospitalName.text = session.getHospitalName().ifEmpty { "Melrelin Hospital" }
        // Address, guardian and allergies have no session value here, so they keep the layout's
        // text until loadProfile succeeds.
        tvPatientName.text = session.getPatientName()
        tvPatientCode.text = session.getPatientCode()
        val bg = session.getBloodGroup()
        tvBloodGroup.text = "Blood: ${bg.ifEmpty { "N/A" }}"
        val gen = session.getGender()
        // Only gender is shown at first; the age suffix needs the server profile.
        tvGenderAge.text = gen.ifEmpty { "Patient" }
        tvPhone.text = "Phone: ${session.getPhone().ifEmpty { "Not set" }}"
        tvEmail.text = "Email: ${session.getEmail().ifEmpty { "Not set" }}"

        // Nothing loads when no image is stored, leaving the layout's default avatar in place.
        val savedImageUrl = session.getPatientImage()
        if (!savedImageUrl.isNullOrEmpty()) {
            ImageLoader.load(ivPatientAvatar, savedImageUrl, R.drawable.ic_user)
        }

        // Handle initial verification status badge
        updateVerificationBadge(session.isEmailVerified(), session.getNewEmailPending())

        // Photo upload click listeners
        val onAvatarClick = View.OnClickListener {
            // Both the edit icon and the avatar itself open the same picker.
            pickImageLauncher.launch("image/*")
        }
        btnEditAvatar.setOnClickListener(onAvatarClick)
        ivPatientAvatar.setOnClickListener(onAvatarClick)

        // Theme Toggle
        val btnProfileTheme = findViewById<ImageButton>(R.id.btn_profile_theme)
        btnProfileTheme.setOnClickListener {
            val currentMode = session.getThemeMode()
            // Flips only between dark and light. Any other stored mode counts as not dark and
            // becomes dark on the first tap.
            val newMode = if (currentMode == SessionManager.THEME_DARK) SessionManager.THEME_LIGHT else SessionManager.THEME_DARK
            session.setThemeMode(newMode)
            if (newMode == SessionManager.THEME_DARK) {
                // setDefaultNightMode applies app-wide and recreates started activities, so
                // onCreate runs again and reloads the profile from the server.
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                    androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                )
            } else {
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                    androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
                )
            }
        }

        // Biometric setup
        setupBiometricSettings(session)

        // Edit profile button
        val btnEdit = findViewById<MaterialButton>(R.id.btn_edit_profile)
        btnEdit.setOnClickListener {
            showEditProfileDialog()
        }

        // Change password button
        val btnChangePassword = findViewById<MaterialButton>(R.id.btn_change_password)
        btnChangePassword.setOnClickListener {
            showChangePasswordDialog()
        }

        // Logout
        val btnLogout = findViewById<Button>(R.id.btn_logout)
        btnLogout.setOnClickListener {
            showLogoutConfirmation(session)
        }

        // Delete account
        val btnDeleteAccount = findViewById<MaterialButton>(R.id.btn_delete_account)
        btnDeleteAccount.setOnClickListener {
            showDeleteAccountConfirmation(session)
        }

        loadProfile()
    }

    /**
     * Decides whether the biometric row appears, picks its icon and ties the switch to the session
     * flag. The flag only becomes true after a successful prompt.
     */
    private fun setupBiometricSettings(session: SessionManager) {
        val switchBiometric = findViewById<com.google.android.material.switchmaterial.SwitchMaterial>(R.id.switch_biometric)
        val ivBioIcon = findViewById<ImageView>(R.id.iv_profile_bio_icon)
        val tvBioTitle = findViewById<TextView>(R.id.tv_profile_bio_title)
        val tvBioSubtitle = findViewById<TextView>(R.id.tv_profile_bio_subtitle)
        val biometricRow = findViewById<View>(R.id.ll_biometric_setting_row)

        val biometricManager = androidx.biometric.BiometricManager.from(this)
        val canAuthenticate = biometricManager.canAuthenticate(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK)
        val hasFace = packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_FACE)
        val hasFingerprint = packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT)

        // Prefers the face icon whenever the device reports a face sensor, even if fingerprint is
        // also present.
        if (hasFace) {
            ivBioIcon.setImageResource(R.drawable.ic_face_unlock)
        } else {
            ivBioIcon.setImageResource(R.drawable.ic_fingerprint)
        }
        tvBioTitle.text = "Biometric unlock"
        tvBioSubtitle.text = "Sign in securely using Biometric authentication"

        // The row is hidden only when all three checks fail. For example, a device with a
        // fingerprint sensor but no enrolled finger gets a non-success canAuthenticate, yet still
        // shows the row, and enabling then depends on the prompt.
        if (canAuthenticate != androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS && !hasFace && !hasFingerprint) {
            biometricRow.visibility = View.GONE
            return
        }

        biometricRow.visibility = View.VISIBLE
        // Set before the listener is attached, so restoring the saved state does not trigger a
        // prompt.
        switchBiometric.isChecked = session.isBiometricEnabled()

        switchBiometric.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Verify fingerprint/face biometric to confirm before enabling
                val executor = ContextCompat.getMainExecutor(this)
                // Tapping the negative button ends the prompt through onAuthenticationError, which
                // turns the switch back off.
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Verify Biometrics")
                    .setSubtitle("Confirm your biometric credentials to enable quick sign-in")
                    .setNegativeButtonText("Cancel")
                    .build()

                val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        // The flag becomes true only here, after a successful match, so flipping
                        // the switch on by itself never enables biometric sign-in.
                        session.setBiometricEnabled(true)
                        android.widget.Toast.makeText(this@ProfileActivity, "Biometric sign-in enabled", android.widget.Toast.LENGTH_SHORT).show()
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        // Unchecking the switch fires this same listener with isChecked false,
                        // which also stores false and shows the "disabled" toast.
                        switchBiometric.isChecked = false
                        session.setBiometricEnabled(false)
                    }

                    // A single unrecognised attempt leaves the prompt open for another try; only a
                    // terminal error reaches onAuthenticationError.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                    }
                })
                biometricPrompt.authenticate(promptInfo)
            } else {
                // Disabling needs no verification.
                session.setBiometricEnabled(false)
                android.widget.Toast.makeText(this, "Biometric sign-in disabled", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Both branches make the badge visible, differing only in text and colour resource. The
     * pending notice appears for any non-empty pending address and is hidden for null or empty.
     */
    private fun updateVerificationBadge(isVerified: Boolean, pendingEmail: String?) {
        if (isVerified) {
            tvEmailStatusBadge.text = "Verified"
            tvEmailStatusBadge.setTextColor(ContextCompat.getColor(this, R.color.success))
            tvEmailStatusBadge.visibility = View.VISIBLE
        } else {
            tvEmailStatusBadge.text = "Unverified"
            tvEmailStatusBadge.setTextColor(ContextCompat.getColor(this, R.color.accent))
            tvEmailStatusBadge.visibility = View.VISIBLE
        }

        if (!pendingEmail.isNullOrEmpty()) {
            llPendingEmailNotice.visibility = View.VISIBLE
            tvPendingEmailNotice.text = "A 10-minute verification link was sent to $pendingEmail. Please verify to update your primary email."
        } else {
            llPendingEmailNotice.visibility = View.GONE
        }
    }

    /**
     * Fetches the profile and, only when status equals "success", overwrites the card and keeps
     * the result in currentProfile. It also copies image and verification data into the session so
     * the next onCreate starts from them. Any other status is ignored, leaving the session values
     * on screen.
     */
    private fun loadProfile() {
        val app = MelrelinHospitalApp.instance
        val session = app.sessionManager

        ApiClient.getProfile(this, object : ApiClient.ApiCallback<com.melrelin.hospital.api.PatientProfileResponse> {
            override fun onSuccess(result: com.melrelin.hospital.api.PatientProfileResponse) {
                if (result.status == "success") {
                    val d = result.data
                    currentProfile = d

                    tvPatientName.text = d.patientName
                    tvPatientCode.text = d.patientCode

                    tvBloodGroup.text = "Blood: ${d.bloodGroup ?: "N/A"}"
                    
                    val genderStr = d.gender ?: "Unknown"
                    // Example: gender "Female" with age "34" shows "Female, 34 Yrs"; a null gender
                    // with no age shows "Unknown".
                    val ageStr = if (!d.age.isNullOrEmpty()) ", ${d.age} Yrs" else ""
                    tvGenderAge.text = "$genderStr$ageStr"

                    tvPhone.text = "Phone: ${d.phone ?: "Not set"}"
                    tvEmail.text = "Email: ${d.email ?: "Not set"}"
                    tvAddress.text = "Address: ${d.address ?: "Not set"}"
                    tvGuardian.text = "Guardian: ${d.guardianName ?: "Not set"}"
                    // A null and an empty allergies string both show "None reported".
                    tvAllergies.text = "Known Allergies: ${d.knownAllergies?.ifEmpty { "None reported" } ?: "None reported"}"

                    // Load patient avatar
                    if (!d.image.isNullOrEmpty()) {
                        session.setPatientImage(d.image)
                        ImageLoader.load(ivPatientAvatar, d.image, R.drawable.ic_user)
                    }

                    // Verification Badge status updates
                    val verified = (d.isEmailVerified == true)
                    session.setEmailVerified(verified)
                    session.setNewEmailPending(d.newEmailPending)
                    updateVerificationBadge(verified, d.newEmailPending)
                }
            }

            override fun onError(error: String) {
                // Session values shown in onCreate stay on screen
            }
        })
    }

    /**
     * Reads the picked image, shrinks it in two stages, shows it at once and uploads it as Base64
     * JPEG. The displayed preview is not reverted if the upload fails.
     */
    private fun handleSelectedAvatar(uri: Uri) {
        val app = MelrelinHospitalApp.instance
        val session = app.sessionManager

        try {
            val bytes = contentResolver.openInputStream(uri)?.use { inputStream ->
                inputStream.readBytes()
            }

            // bytes is null when the provider returns no stream; an empty file is refused as well.
            if (bytes == null || bytes.isEmpty()) {
                android.widget.Toast.makeText(this, "Could not read selected image file", android.widget.Toast.LENGTH_SHORT).show()
                return
            }

            // Decode bounds to calculate sample size
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

            val requiredSize = 800
            var sampleSize = 1
            // Doubles the power-of-two sample size until both sides, using integer division, are
            // at most 800. Example: 3000×2000 tries 1 (3000) and 2 (1500), then 4 gives 750×500
            // and stops. If the bounds could not be read, the sizes are -1 and the loop stops at
            // 1.
            while (options.outWidth / sampleSize > requiredSize || options.outHeight / sampleSize > requiredSize) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            // Returns null for data that is not a decodable image, which is reported below instead
            // of throwing.
            val decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
            
            if (decodedBitmap == null) {
                android.widget.Toast.makeText(this, "Failed to decode image. Please select another image.", android.widget.Toast.LENGTH_SHORT).show()
                return
            }

            val maxDim = 600f
            // The second stage fits the longest side to 600 without upscaling. Continuing the
            // example, 750×500 gives ratio min(0.8, 1.2) = 0.8 and a 600×400 bitmap. A 400×300
            // image has ratio 1.5 and keeps its size.
            val ratio = Math.min(maxDim / decodedBitmap.width, maxDim / decodedBitmap.height)
            // coerceAtLeast(1) keeps a very thin image from scaling one side to 0, which
            // createScaledBitmap rejects. For example, 800×1 scales to 600×0.75, which truncates
            // to 0 and becomes 1.
            val targetW = if (ratio < 1f) (decodedBitmap.width * ratio).toInt().coerceAtLeast(1) else decodedBitmap.width
            val targetH = if (ratio < 1f) (decodedBitmap.height * ratio).toInt().coerceAtLeast(1) else decodedBitmap.height

            val compressedBitmap = Bitmap.createScaledBitmap(decodedBitmap, targetW, targetH, true)

            val outStream = ByteArrayOutputStream()
            compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream)
            // NO_WRAP keeps the whole encoded image on one line with no line breaks.
            val base64Str = android.util.Base64.encodeToString(outStream.toByteArray(), android.util.Base64.NO_WRAP)

            // The preview is shown before the request, so the user sees the new photo while the
            // upload runs.
            ivPatientAvatar.setImageBitmap(compressedBitmap)

            val loadingDialog = LoadingDialog(this)
            loadingDialog.show("Updating profile picture...")

            ApiClient.uploadAvatar(base64Str, object : ApiClient.ApiCallback<com.melrelin.hospital.api.UploadAvatarResponse> {
                override fun onSuccess(result: com.melrelin.hospital.api.UploadAvatarResponse) {
                    // A non-success status goes through onError, which dismisses the dialog and
                    // reports the message. return works here because onError returns Unit.
                    if (result.status != "success") return onError(result.message ?: "Server error")
                    loadingDialog.dismiss()
                    if (!result.imageUrl.isNullOrEmpty()) {
                        session.setPatientImage(result.imageUrl)
                        // Hands the local bitmap to ImageLoader under the server's URL, so later
                        // loads of that URL can use it. When no URL comes back, the session keeps
                        // the previous image.
                        ImageLoader.putInCache(result.imageUrl, compressedBitmap)
                    }
                    android.widget.Toast.makeText(this@ProfileActivity, result.message ?: "Photo updated successfully!", android.widget.Toast.LENGTH_SHORT).show()
                }

                override fun onError(error: String) {
                    loadingDialog.dismiss()
                    android.widget.Toast.makeText(this@ProfileActivity, "Photo update failed: $error", android.widget.Toast.LENGTH_SHORT).show()
                }
            })

        } catch (e: Exception) {
            // Covers the reading, decoding and scaling steps, such as a provider that denies
            // access, and shows the exception message.
            android.widget.Toast.makeText(this, "Could not load image: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a custom dialog for email, phone and address. The dialog stays open on failure so
     * entries can be corrected and sent again.
     */
    private fun showEditProfileDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_profile, null)
        dialog.setContentView(view)
        // The transparent window background means only the layout's own background is drawn. The
        // width is 92% of the screen; for example, 1080 px gives 993 px.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT)

        val etEmail = view.findViewById<android.widget.EditText>(R.id.et_edit_email)
        val etPhone = view.findViewById<android.widget.EditText>(R.id.et_edit_phone)
        val etAddress = view.findViewById<android.widget.EditText>(R.id.et_edit_address)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel_edit)
        val btnSave = view.findViewById<Button>(R.id.btn_save_profile)

        val session = MelrelinHospitalApp.instance.sessionManager
        etEmail.setText(currentProfile?.email ?: session.getEmail())
        etPhone.setText(currentProfile?.phone ?: session.getPhone())
        // Address has no session fallback, so it starts empty until a server load has succeeded.
        etAddress.setText(currentProfile?.address ?: "")

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnSave.setOnClickListener {
            val emailStr = etEmail.text.toString().trim()
            val phoneStr = etPhone.text.toString().trim()
            val addressStr = etAddress.text.toString().trim()

            // Only email is required; an empty phone or address is sent as an empty string.
            if (emailStr.isEmpty()) {
                etEmail.error = "Email cannot be empty"
                return@setOnClickListener
            }

            val loadingDialog = LoadingDialog(this)
            loadingDialog.show("Saving profile...")

            val requestData = mapOf(
                "email" to emailStr,
                "phone" to phoneStr,
                "address" to addressStr
            )
            // Gson turns the map into a JSON object with the keys email, phone and address.
            val requestJson = Gson().toJson(requestData)

            ApiClient.updateProfile(requestJson, object : ApiClient.ApiCallback<com.melrelin.hospital.api.BaseResponse> {
                override fun onSuccess(result: com.melrelin.hospital.api.BaseResponse) {
                    if (result.status != "success") return onError(result.message ?: "Server error")
                    loadingDialog.dismiss()
                    dialog.dismiss()
                    android.widget.Toast.makeText(this@ProfileActivity, result.message ?: "Profile updated!", android.widget.Toast.LENGTH_SHORT).show()
                    // Reloading refreshes the card, badge and pending-email notice from the
                    // server's current state.
                    loadProfile() // reload data
                }

                override fun onError(error: String) {
                    loadingDialog.dismiss()
                    android.widget.Toast.makeText(this@ProfileActivity, "Update failed: $error", android.widget.Toast.LENGTH_SHORT).show()
                }
            })
        }

        dialog.show()
    }

    /**
     * Uses the same dialog setup as the edit dialog and validates locally before any request is
     * sent.
     */
    private fun showChangePasswordDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT)

        val etCurrent = view.findViewById<android.widget.EditText>(R.id.et_current_password)
        val etNew = view.findViewById<android.widget.EditText>(R.id.et_new_password)
        val etConfirm = view.findViewById<android.widget.EditText>(R.id.et_confirm_new_password)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel_password)
        val btnSave = view.findViewById<Button>(R.id.btn_save_password)

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnSave.setOnClickListener {
            // Trimming applies to passwords too, so leading or trailing spaces never reach the
            // server.
            val currentStr = etCurrent.text.toString().trim()
            val newStr = etNew.text.toString().trim()
            val confirmStr = etConfirm.text.toString().trim()

            // Checks run in order and stop at the first failure, so only one field shows an error
            // at a time. For example, "abc" as the new password fails on length before the match
            // check.
            if (currentStr.isEmpty()) {
                etCurrent.error = "Enter current password"
                return@setOnClickListener
            }
            if (newStr.length < 6) {
                etNew.error = "Password must be at least 6 characters"
                return@setOnClickListener
            }
            if (newStr != confirmStr) {
                etConfirm.error = "Passwords do not match"
                return@setOnClickListener
            }

            val loadingDialog = LoadingDialog(this)
            loadingDialog.show("Updating password...")

            // The confirmation stays local; only the current and new passwords are sent.
            val requestData = mapOf(
                "current_password" to currentStr,
                "new_password" to newStr
            )
            val requestJson = Gson().toJson(requestData)

            ApiClient.changePassword(requestJson, object : ApiClient.ApiCallback<com.melrelin.hospital.api.BaseResponse> {
                override fun onSuccess(result: com.melrelin.hospital.api.BaseResponse) {
                    if (result.status != "success") return onError(result.message ?: "Server error")
                    loadingDialog.dismiss()
                    dialog.dismiss()
                    android.widget.Toast.makeText(this@ProfileActivity, result.message ?: "Password changed successfully!", android.widget.Toast.LENGTH_LONG).show()
                }

                override fun onError(error: String) {
                    loadingDialog.dismiss()
                    android.widget.Toast.makeText(this@ProfileActivity, "Failed: $error", android.widget.Toast.LENGTH_SHORT).show()
                }
            })
        }

        dialog.show()
    }

    /**
     * Asks for confirmation, then requests deletion. Only a success reply clears the session and
     * opens the login screen.
     */
    private fun showDeleteAccountConfirmation(session: SessionManager) {
        AlertDialog.Builder(this)
            .setTitle("Delete Account")
            .setMessage("Are you sure you want to permanently delete your patient portal account? All access to your online records will be revoked in accordance with Google Play store compliance and privacy policies. This action cannot be reversed.")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Delete Permanently") { _, _ ->
                val loadingDialog = LoadingDialog(this)
                loadingDialog.show("Processing deletion...")

                ApiClient.deleteAccount(object : ApiClient.ApiCallback<com.melrelin.hospital.api.BaseResponse> {
                    override fun onSuccess(result: com.melrelin.hospital.api.BaseResponse) {
                        // A reply with any other status is a refusal, as the profile load treats it.
                        if (result.status != "success") return onError(result.message ?: "Server error")
                        loadingDialog.dismiss()
                        android.widget.Toast.makeText(this@ProfileActivity, "Your account has been deleted.", android.widget.Toast.LENGTH_LONG).show()
                        // The session is cleared before navigating, so the login screen starts
                        // signed out.
                        session.logout()
                        val intent = Intent(this@ProfileActivity, LoginActivity::class.java)
                        // NEW_TASK with CLEAR_TASK empties the task, so Back cannot return to this
                        // or any earlier signed-in screen.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }

                    // On failure the user stays signed in on this screen.
                    override fun onError(error: String) {
                        loadingDialog.dismiss()
                        android.widget.Toast.makeText(this@ProfileActivity, "Account deletion failed: $error", android.widget.Toast.LENGTH_LONG).show()
                    }
                })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Signs out locally without a server call and restarts at the login screen in a fresh task.
     */
    private fun showLogoutConfirmation(session: SessionManager) {
        AlertDialog.Builder(this)
            .setTitle("Sign Out")
            .setMessage("Are you sure you want to sign out from Melrelin Hospital?")
            .setPositiveButton("Sign Out") { _, _ ->
                session.logout()
                val intent = Intent(this, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
