/*
 * A vertical LinearLayout card that callers fill in order. header comes first and removes every
 * existing child view. Then section, action and receipt calls each add views below. Because only
 * header clears the card, a recycled card keeps its old views unless header is called again;
 * section, action and receipt on their own add onto them. The companion date function turns
 * backend date strings into display text for the device locale.
 */
package com.melrelin.hospital.ui.view

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.melrelin.hospital.MelrelinHospitalApp
import com.melrelin.hospital.R
import java.text.SimpleDateFormat
import java.util.Locale

/** Builder for the shared record-detail cards. */
class RecordCard(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        setBackgroundResource(R.drawable.bg_card)
        val pad = dp(16)
        setPadding(pad, pad, pad, pad)
        // RecyclerView.LayoutParams let the card sit directly in a RecyclerView; the 12dp bottom
        // margin separates cards.
        layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(12) }
    }

    /**
     * Reference and status are joined with " · ", so "A-12" and "Paid" give "A-12 · Paid"; blank
     * parts are dropped, and if both are blank no subtitle line is added.
     */
    fun header(title: String, reference: String = "", status: String = "") {
        removeAllViews()
        text(title, 17f, R.color.text_primary, true)
        listOf(reference, status).filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifEmpty { null }
            ?.let { text(it, 13f, R.color.text_secondary, false, 4) }
    }

    /**
     * Entries with a null or blank value are skipped. If none remain, even the title is left out.
     * A blank label shows only the value, with a 6dp gap; otherwise the label gets an 8dp gap and
     * the value 2dp.
     */
    fun section(title: String, vararg entries: Pair<String, String?>) {
        val rows = entries.mapNotNull { (label, rawValue) ->
            val value = rawValue?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            label to value
        }
        if (rows.isEmpty()) return
        text(title, 14f, R.color.text_primary, true, 16)
        rows.forEach { (label, value) ->
            if (label.isNotBlank()) text(label, 12f, R.color.text_secondary, false, 8)
            text(value, 14f, R.color.text_primary, false, if (label.isBlank()) 6 else 2)
        }
    }

    /**
     * Adds a full-width outlined button at least 48dp tall, 10dp below the previous view.
     */
    fun action(label: String, onClick: () -> Unit) {
        this.addView(
            MaterialButton(
                context,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle
            ).apply {
                text = label
                isAllCaps = false
                minHeight = dp(48)
                setOnClickListener { onClick() }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
            }
        )
    }

    fun receipt(type: String, id: Int, label: String = "View receipt") {
        // With the "billing" feature off, no receipt button is added.
        if (MelrelinHospitalApp.instance.isFeatureEnabled("billing")) {
            action(label) { ReceiptViewer.showReceipt(context, type, id) }
        }
    }

    private fun text(value: String, size: Float, color: Int, bold: Boolean = false, topDp: Int = 0) {
        this.addView(
            TextView(context).apply {
                text = value
                textSize = size
                setTextColor(ContextCompat.getColor(context, color))
                if (bold) setTypeface(typeface, Typeface.BOLD)
                setLineSpacing(dp(2).toFloat(), 1f)
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(topDp)
            }
        )
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(16) = 44.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        /** Formats a backend date or date-time; unparseable input is returned trimmed. */
        fun date(value: String?): String {
            val trimmed = value?.trim().orEmpty()
            if (trimmed.isEmpty() || trimmed.startsWith("0000-00-00")) return ""
            // Input of 16 or more characters is read as date-time: a "yyyy-MM-ddTHH:mm:ss" value
            // is cut to 16 characters, its T becomes a space, and it is parsed with minutes;
            // shorter input is cut to 10 characters and parsed as a date only.
            val hasTime = trimmed.length >= 16
            val parser = SimpleDateFormat(if (hasTime) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd", Locale.US)
            // Strict parsing rejects out-of-range fields such as month 13; that input is returned
            // trimmed but unformatted.
            parser.isLenient = false
            val parsed = runCatching {
                parser.parse(trimmed.take(if (hasTime) 16 else 10).replace('T', ' '))
            }.getOrNull() ?: return trimmed
            val formatter = SimpleDateFormat(if (hasTime) "d MMM yyyy, h:mm a" else "d MMM yyyy", Locale.getDefault())
            return formatter.format(parsed)
        }
    }
}
