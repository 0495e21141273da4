/*
 * Builds a payment dialog for one appointment. The dialog shows at once with a loading indicator
 * while ApiClient fetches the amount and gateways. It then fills a radio group with one button per
 * gateway, each tagged with its GatewayItem. Submit stays hidden until gateways arrive. Pressing
 * it sends the selected gateway's type to payAppointment. A successful response with an accepted
 * URL is opened in a browser, after which onCheckoutOpened runs and the dialog closes. All
 * messages and errors appear in the same TextView. Every callback returns early once the dialog is
 * no longer showing, so late responses leave a closed dialog untouched.
 */
package com.melrelin.hospital.ui.view

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.AppointmentPaymentResponse
import com.melrelin.hospital.api.GatewayItem
import com.melrelin.hospital.api.PaymentGatewaysResponse
import java.util.Locale

/**
 * In-app payment dialog. Lists the gateways loaded from the API and opens the
 * checkout destination returned by the backend after validating its scheme and host.
 */
object PaymentDialog {

    /**
     * onCheckoutOpened is called only after the browser intent starts without an exception; no
     * error path calls it.
     */
    fun showPaymentDialog(
        context: Context,
        appointmentId: Int,
        doctorName: String,
        onCheckoutOpened: () -> Unit
    ) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogView: View = LayoutInflater.from(context).inflate(R.layout.dialog_inapp_payment, null)
        dialog.setContentView(dialogView)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvAmount = dialogView.findViewById<TextView>(R.id.tv_pay_amount_display)
        val progressGateways = dialogView.findViewById<ProgressBar>(R.id.pb_gateways_loading)
        val tvNoContent = dialogView.findViewById<TextView>(R.id.tv_no_gateways)
        val rgMethods = dialogView.findViewById<RadioGroup>(R.id.rg_payment_methods)
        val btnSubmit = dialogView.findViewById<Button>(R.id.btn_submit_payment)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel_payment)
        val tvDoctor = dialogView.findViewById<TextView>(R.id.tv_pay_doctor_desc)

        tvDoctor.text = "Consultation with $doctorName"
        // Hidden so nothing can be submitted before gateways exist; it is shown again only in the
        // success branch that has an amount and at least one gateway.
        btnSubmit.visibility = View.GONE
        btnCancel.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // Example: a 1080 px wide screen gives 1080 × 0.92 = 993.6, truncated to 993 px, with
        // height wrapping the content.
        dialog.window?.let { window ->
            val width = (context.resources.displayMetrics.widthPixels * 0.92).toInt()
            window.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        ApiClient.getPaymentGateways(appointmentId, object : ApiClient.ApiCallback<PaymentGatewaysResponse> {
            override fun onSuccess(result: PaymentGatewaysResponse) {
                // If the user cancelled while the request was pending, the response is ignored.
                if (!dialog.isShowing) return
                progressGateways.visibility = View.GONE

                val checkoutAmount = result.amount
                if (checkoutAmount != null) {
                    // Locale.US keeps a dot as the decimal separator; a symbol "$" with amount
                    // 12.5 gives "$ 12.50", and a null symbol leaves a leading space.
                    tvAmount.text = String.format(
                        Locale.US,
                        "%s %.2f",
                        result.currencySymbol.orEmpty(),
                        checkoutAmount
                    )
                }

                // A missing amount counts as unavailable even when gateways were returned; the
                // server's message is preferred over the fallback text.
                if (checkoutAmount == null || result.gateways.isNullOrEmpty()) {
                    showMessage(
                        tvNoContent,
                        result.message ?: "Online checkout is unavailable for this appointment."
                    )
                    return
                }

                // generateViewId gives each button a unique id, so check() and findViewById can
                // find it; the tag is read back on submit to get the GatewayItem.
                for (gw in result.gateways) {
                    val rb = RadioButton(context).apply {
                        id = View.generateViewId()
                        text = gw.name
                        tag = gw
                        setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                    }
                    rgMethods.addView(rb)
                }
                // Preselects the group's first child, so submit normally has a checked button; the
                // gateway list is known to be non-empty here.
                rgMethods.check(rgMethods.getChildAt(0).id)
                rgMethods.visibility = View.VISIBLE
                btnSubmit.visibility = View.VISIBLE
                showMessage(
                    tvNoContent,
                    "Continue to the hospital portal to pay. The payment provider will show any processing fee."
                )
            }

            // After a gateway-load failure, submit stays hidden, so the only way out is cancel.
            override fun onError(error: String) {
                if (!dialog.isShowing) return
                progressGateways.visibility = View.GONE
                showMessage(tvNoContent, error)
            }
        })

        btnSubmit.setOnClickListener {
            // When nothing is checked the id is View.NO_ID, findViewById returns null, and the
            // click does nothing.
            val selectedId = rgMethods.checkedRadioButtonId
            val selectedRb = rgMethods.findViewById<RadioButton>(selectedId)
            val gateway = (selectedRb?.tag as? GatewayItem) ?: return@setOnClickListener

            // Submit stays disabled while the request is in flight, to block repeat requests; only
            // onError enables it again.
            progressGateways.visibility = View.VISIBLE
            btnSubmit.isEnabled = false

            ApiClient.payAppointment(appointmentId, gateway.type, object : ApiClient.ApiCallback<AppointmentPaymentResponse> {
                override fun onSuccess(payResult: AppointmentPaymentResponse) {
                    if (!dialog.isShowing) return
                    val checkoutUri = payResult.redirectUrl?.let { Uri.parse(it) }
                    // Loopback hosts may use plain http; every other checkout must be https.
                    val developmentHosts = setOf("localhost", "127.0.0.1", "10.0.2.2")
                    // A URL without a host gives a null host, which is not in the set, so plain
                    // http is refused for it.
                    val allowsLoopback =
                        developmentHosts.contains(checkoutUri?.host)
                    val safeCheckoutUrl = payResult.status == "success" &&
                        checkoutUri != null &&
                        (checkoutUri.scheme == "https" || (allowsLoopback && checkoutUri.scheme == "http"))

                    if (!safeCheckoutUrl) {
                        // Goes through this callback's own onError, so the progress bar hides and
                        // submit is enabled again; the server message is preferred.
                        onError(payResult.message ?: "Secure checkout is unavailable. Contact the hospital.")
                        return
                    }

                    // The order is launch, then callback, then dismiss. If no app can handle the
                    // URL, the exception skips both the callback and the dismiss, and the dialog
                    // stays open.
                    try {
                        // Checkout continues in the user's default browser.
                        context.startActivity(Intent(Intent.ACTION_VIEW, checkoutUri))
                        onCheckoutOpened()
                        dialog.dismiss()
                    } catch (_: ActivityNotFoundException) {
                        onError("Install a browser to open checkout.")
                    }
                }

                override fun onError(error: String) {
                    if (!dialog.isShowing) return
                    progressGateways.visibility = View.GONE
                    btnSubmit.isEnabled = true
                    showMessage(tvNoContent, error)
                }
            })
        }
    }

    /**
     * Shared by info and error text; each call overwrites the previous message.
     */
    private fun showMessage(view: TextView, message: String) {
        view.text = message
        view.visibility = View.VISIBLE
    }
}
