package com.melrelin.hospital.ui.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView
import com.melrelin.hospital.R

/**
 * Non-cancelable loading dialog with optional status text.
 */
class LoadingDialog(context: Context) {

    private val dialog: Dialog = Dialog(context)
    private var tvMessage: TextView? = null

    /**
     * The views are built once here, so repeated show calls reuse them; if the layout has no
     * message view, text updates are skipped.
     */
    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_loading)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back press and outside taps cannot close it; only dismiss() does.
        dialog.setCancelable(false)
        tvMessage = dialog.findViewById(R.id.tv_loading_message)
    }

    /**
     * Show the loading dialog with an optional status message.
     * @param message Custom status text (default "Loading, please wait...")
     */
    fun show(message: String = "Loading, please wait...") {
        tvMessage?.text = message
        // Calling show while visible only replaces the text.
        if (!dialog.isShowing) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
