/*
 * Shows a privacy policy or terms page from a title, URL and type passed as intent extras, loading
 * the URL in a WebView and switching to built-in text when it cannot. onCreate reads the extras
 * with defaults, binds the views, calls setupWebView, then registers a back handler. setupWebView
 * configures the WebView and a client whose callbacks toggle the progress bar and call
 * showFallbackContent when the main page fails. An empty URL goes straight to the fallback.
 * showFallbackContent hides the WebView, which also changes what the back handler does.
 */
package com.melrelin.hospital.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.melrelin.hospital.R

class LegalViewerActivity : AppCompatActivity() {

    /**
     * Keys callers use to pass the heading, the page URL and the document type; each gets a
     * default in onCreate when absent.
     */
    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TYPE = "extra_type"
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var fallbackView: ScrollView
    private lateinit var tvFallbackHeading: TextView
    private lateinit var tvFallbackBody: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_viewer)

        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Policy & Terms"
        // A missing URL becomes an empty string, which later skips the network load entirely; a
        // missing type selects the privacy text.
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        val type = intent.getStringExtra(EXTRA_TYPE) ?: "privacy"

        findViewById<ImageButton>(R.id.btn_back_legal).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_legal_title).text = title

        webView = findViewById(R.id.web_view_legal)
        progressBar = findViewById(R.id.legal_progress)
        fallbackView = findViewById(R.id.sv_legal_fallback)
        tvFallbackHeading = findViewById(R.id.tv_fallback_heading)
        tvFallbackBody = findViewById(R.id.tv_fallback_body)

        // Must run after the views are bound, because the client callbacks and the fallback path
        // use progressBar, fallbackView and the two text views.
        setupWebView(url, title, type)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The visibility check matters once the fallback has hidden the WebView: back then
                // closes the screen instead of moving through history the user can no longer see.
                if (webView.canGoBack() && webView.visibility == View.VISIBLE) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    private fun setupWebView(url: String, title: String, type: String) {
        // Wide viewport with overview mode fits desktop-width pages to the screen, pinch zoom
        // works without the on-screen buttons, and LOAD_DEFAULT follows normal HTTP cache rules.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = object : WebViewClient() {
            // Runs for every page start, including links the user follows inside the WebView, so
            // the bar reappears on each navigation.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }

            // Failures for images, scripts or other subresources are ignored so a mostly loaded
            // page stays up; only a failed main document swaps in the built-in text.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // If the main page fails to load, show the built-in text instead
                if (request?.isForMainFrame == true) {
                    // Hidden here so the bar does not stay spinning over the fallback text after
                    // the main load fails.
                    progressBar.visibility = View.GONE
                    showFallbackContent(title, type)
                }
            }
        }

        // For example, with no EXTRA_URL the value is "", so no request is made, the progress bar
        // never appears, and the fallback shows at once.
        if (url.isNotEmpty()) {
            webView.loadUrl(url)
        } else {
            showFallbackContent(title, type)
        }
    }

    /**
     * Can be reached after the WebView has already partly rendered a page; setting it to GONE
     * makes the scroll view the only content and lets back close the screen.
     */
    private fun showFallbackContent(title: String, type: String) {
        webView.visibility = View.GONE
        fallbackView.visibility = View.VISIBLE
        tvFallbackHeading.text = title

        // Matched ignoring case: "privacy" or "Privacy" give the privacy text, and every other
        // type, such as "terms", gives the terms text.
        if (type.equals("privacy", true)) {
            // trimIndent removes the shared leading indentation and the blank first and last
            // lines, so the text starts flush left while blank lines between sections stay.
            tvFallbackBody.text = """
                Brightvale Medical Centre Patient Data Privacy Policy
                
                1. Information We Collect:
                We collect personal health identifiers, contact details (email, phone number), and appointment booking information to provide secure clinical care and prescription services.
                
                2. Data Protection & Security:
                Your medical data is encrypted in transit using 256-bit TLS/SSL and stored on our secure hospital information servers. Access is restricted to authorized physicians and clinical staff.
                
                3. User Rights:
                You have the right to access your clinical receipts, update your email address (subject to 10-minute email verification), and delete or deactivate your account at any time directly through the app in accordance with Google Play Store data safety guidelines.
                
                4. Third Parties:
                We do not sell or share patient records with third-party advertisers. Online payments are processed through active, PCI-DSS compliant gateways enabled by hospital management.
                
                5. Contact Administration:
                For privacy inquiries or medical record corrections, contact the hospital administration desk or reach out via our official support channels.
            """.trimIndent()
        } else {
            // Formatted the same way as the privacy text, with numbered sections separated by the
            // blank lines kept inside the string.
            tvFallbackBody.text = """
                Brightvale Medical Centre Terms & Conditions of Clinical Care
                
                1. Acceptance of Terms:
                By creating a patient account and using the Brightvale Medical Centre mobile application, you agree to comply with all hospital policies, security protocols, and operational guidelines.
                
                2. Medical Appointments:
                Appointment bookings submitted via the mobile application are subject to physician availability. Emergency cases must always proceed directly to the Hospital Emergency Department.
                
                3. Verification & Credential Security:
                Patients must maintain valid contact credentials. Email address modifications require confirmation through our 10-minute secure verification link.
                
                4. Payment & Fees:
                Standard consultation fees and dispensary charges are determined by hospital administration and billed according to published rates in the hospital system currency.
                
                5. Account Termination:
                Patients may deactivate their account at any time via the profile security settings. Hospital health records are retained in accordance with statutory healthcare preservation regulations.
            """.trimIndent()
        }
    }
}
