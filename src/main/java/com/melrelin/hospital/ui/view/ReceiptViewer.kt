/*
 * Fetches a receipt from the API, shows it in a dialog, and can draw the same data into an A4 PDF
 * for an in-app preview, an external viewer or a share sheet. The network overload passes its
 * result to the ReceiptData overload. That overload fills the dialog views and decodes the QR
 * image once, then hands the bitmap to every PDF path so it is not decoded again. Each preview or
 * share action calls createReceiptPdf again, which writes receipt_<sanitised number>.pdf in the
 * cache directory and overwrites an earlier file with the same number. Other apps reach that file
 * through a FileProvider whose authority is the package name plus ".fileprovider".
 */
package com.melrelin.hospital.ui.view

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.melrelin.hospital.MelrelinHospitalApp
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.ReceiptData
import com.melrelin.hospital.api.ReceiptResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Has no fields, so each call works only from its arguments and the session's currency symbol; the
 * dialogs it creates keep the Context passed in.
 */
object ReceiptViewer {

    /**
     * Delegates to the ReceiptData overload on success, which builds and shows a Dialog, so the
     * callback must arrive on a thread allowed to touch views; errors only raise a short toast.
     */
    fun showReceipt(context: Context, type: String, recordId: Int) {
        ApiClient.getReceipt(type, recordId, object : ApiClient.ApiCallback<ReceiptResponse> {
            override fun onSuccess(result: ReceiptResponse) {
                showReceipt(context, result.data)
            }

            override fun onError(error: String) {
                Toast.makeText(context, "Failed to load receipt: $error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // Overload for a string recordId; non-numeric ids fall back to 0
    fun showReceipt(context: Context, type: String, recordId: String) {
        // For example, "42" requests id 42, while "R-42" or "" still sends a request, with id 0.
        val idInt = recordId.toIntOrNull() ?: 0
        showReceipt(context, type, idInt)
    }

    /**
     * Builds the whole dialog from data already loaded, with no network call; the view ids must
     * exist in dialog_receipt or findViewById returns null.
     */
    fun showReceipt(context: Context, data: ReceiptData) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_receipt)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is 94% of the screen, truncated: a 1080 px screen gives 1015 px; height follows
        // content.
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.94).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Default or retrieved currency
        val cs = MelrelinHospitalApp.instance.sessionManager.getCurrencySymbol().ifEmpty { "Rs" }
        val backendCs = data.hospital.currencySymbol
        // The hospital's symbol from the response wins when non-empty, then the session's, then
        // "Rs"; e.g. backend "$" with session "₹" shows "$".
        val formattedCs = if (!backendCs.isNullOrEmpty()) backendCs else cs

        // Setup basic headers
        dialog.findViewById<TextView>(R.id.tv_rec_hospital_name).text = data.hospital.name
        // A null address shows as an empty line rather than the text "null".
        dialog.findViewById<TextView>(R.id.tv_rec_hospital_address).text = data.hospital.address ?: ""

        val tvStatus = dialog.findViewById<TextView>(R.id.tv_rec_status)
        // Locale.ROOT keeps the upper-casing independent of the device language, e.g. "paid"
        // always becomes "PAID".
        tvStatus.text = data.status.uppercase(java.util.Locale.ROOT)

        dialog.findViewById<TextView>(R.id.tv_rec_number).text = "Receipt No: ${data.receiptNo}"
        dialog.findViewById<TextView>(R.id.tv_rec_date).text = data.date
        dialog.findViewById<TextView>(R.id.tv_rec_patient_name).text = "Patient: ${data.patient.name} (${data.patient.patientCode})"

        // Show doctor info if present
        val tvDoctor = dialog.findViewById<TextView>(R.id.tv_rec_doctor_name)
        // Both null and "" hide the row with GONE, so it takes no space.
        if (!data.doctorName.isNullOrEmpty()) {
            tvDoctor.visibility = View.VISIBLE
            tvDoctor.text = "Doctor / Dept: ${data.doctorName}"
        } else {
            tvDoctor.visibility = View.GONE
        }

        dialog.findViewById<TextView>(R.id.tv_rec_payment_mode).text = "Method: ${data.paymentMode} • Section: ${data.section}"

        // Items list
        val llItems = dialog.findViewById<LinearLayout>(R.id.ll_receipt_items)
        // Clears any rows already in the container before adding one row per item.
        llItems.removeAllViews()
        val inflater = LayoutInflater.from(context)
        for (item in data.items) {
            // Passing attachToRoot=false gives the row the container's layout params without
            // adding it; it is added explicitly at the end of the loop.
            val rowView = inflater.inflate(android.R.layout.simple_list_item_2, llItems, false)
            val tv1 = rowView.findViewById<TextView>(android.R.id.text1)
            val tv2 = rowView.findViewById<TextView>(android.R.id.text2)

            tv1.text = item.name
            tv1.setTextColor(context.getColor(R.color.text_primary))
            tv1.textSize = 13f

            // String.format uses the default locale, so some devices show a comma as the decimal
            // separator; e.g. quantity 2 at 150.0 with total 300.0 reads "Qty: 2 • Price: Rs150.00
            // • Total: Rs300.00".
            tv2.text = "Qty: ${item.quantity}   •   Price: ${formattedCs}${String.format("%.2f", item.unitPrice)}   •   Total: ${formattedCs}${String.format("%.2f", item.amount)}"
            tv2.setTextColor(context.getColor(R.color.text_secondary))
            tv2.textSize = 12f

            llItems.addView(rowView)
        }

        // Totals
        dialog.findViewById<TextView>(R.id.tv_rec_subtotal).text = "${formattedCs}${String.format("%.2f", data.subtotal)}"
        // One view serves both values: a positive discount is shown negated, otherwise the tax is
        // shown; with discount 50 and tax 10 only "-Rs50.00" appears here.
        if (data.discount > 0) {
            dialog.findViewById<TextView>(R.id.tv_rec_tax_discount).text =
                "-${formattedCs}${String.format("%.2f", data.discount)}"
        } else {
            dialog.findViewById<TextView>(R.id.tv_rec_tax_discount).text =
                "${formattedCs}${String.format("%.2f", data.tax)}"
        }
        dialog.findViewById<TextView>(R.id.tv_rec_net_amount).text = "${formattedCs}${String.format("%.2f", data.netAmount)}"

        // Paid amount
        data.paidAmount?.let {
            val tvPaid = dialog.findViewById<TextView>(R.id.tv_rec_paid_amount)
            tvPaid.text = "${formattedCs}${String.format("%.2f", it)}"
        } ?: run {
            // With no paid amount, the TextView's parent is hidden, so its label row disappears
            // with it; a parent that is not a View is left as it is.
            dialog.findViewById<TextView>(R.id.tv_rec_paid_amount).parent.let { (it as? View)?.visibility = View.GONE }
        }

        // Balance
        data.balance?.let {
            val tvBal = dialog.findViewById<TextView>(R.id.tv_rec_balance)
            tvBal.text = "${formattedCs}${String.format("%.2f", it)}"
        } ?: run {
            // Same rule as the paid row: a null balance hides the whole parent row.
            dialog.findViewById<TextView>(R.id.tv_rec_balance).parent.let { (it as? View)?.visibility = View.GONE }
        }

        // Load QR Code
        val qrBitmap = decodeQrCode(data.qrCodeBase64)
        val layoutQr = dialog.findViewById<LinearLayout>(R.id.ll_receipt_qr)
        val ivQr = dialog.findViewById<ImageView>(R.id.iv_rec_qr)

        // decodeQrCode returns null for missing or undecodable data, and that hides the QR
        // section.
        if (qrBitmap != null) {
            ivQr?.setImageBitmap(qrBitmap)
            layoutQr?.visibility = View.VISIBLE
            val uri = data.verificationUrl?.let { Uri.parse(it) }
            // Only http and https links open; a null URL gives a null scheme, so no click listener
            // is set and the QR area does nothing when tapped.
            val isWebLink = listOf("http", "https").contains(uri?.scheme)

            if (isWebLink && layoutQr != null) {
                // The listener sits on the whole QR container, not only the image.
                layoutQr.setOnClickListener {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(browserIntent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "No browser available", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            layoutQr?.visibility = View.GONE
        }

        // Buttons
        dialog.findViewById<Button>(R.id.btn_rec_close).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_rec_view_pdf)?.setOnClickListener {
            // Reuses the bitmap decoded above, so the PDF paths never decode the Base64 again.
            openReceiptPdf(context, data, qrBitmap)
        }

        dialog.findViewById<Button>(R.id.btn_rec_share).setOnClickListener {
            // Generate and share actual PDF
            shareReceiptPdf(context, data, qrBitmap)
        }

        // Every call creates a new Dialog, so repeated calls stack dialogs.
        dialog.show()
    }

    /**
     * Accepts either raw Base64 or a data URI: "data:image/png;base64,AAAA" is cut to "AAAA" at
     * the first comma. Invalid Base64 throws and is caught; bytes that are not an image make
     * BitmapFactory return null. Both cases yield null.
     */
    private fun decodeQrCode(qrCodeBase64: String?): Bitmap? {
        if (qrCodeBase64.isNullOrEmpty()) return null
        return try {
            val base64Data = if (qrCodeBase64.contains(",")) {
                qrCodeBase64.substringAfter(",")
            } else {
                qrCodeBase64
            }
            val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Generates a fresh PDF and previews it in-app; any exception from generation or preview setup
     * becomes a toast with the exception message.
     */
    private fun openReceiptPdf(context: Context, data: ReceiptData, qrBitmap: Bitmap?) {
        // Create local PDF document using Android's native PdfDocument
        try {
            val pdfFile = createReceiptPdf(context, data, qrBitmap)
            if (pdfFile != null && pdfFile.exists()) {
                showInAppPdfPreview(context, pdfFile, data, qrBitmap)
            } else {
                Toast.makeText(context, "Could not generate PDF receipt", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error opening PDF receipt: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Renders only the first page for preview. Any failure while opening or rendering falls back
     * to the share sheet, which builds the PDF again.
     */
    private fun showInAppPdfPreview(context: Context, pdfFile: File, data: ReceiptData, qrBitmap: Bitmap?) {
        try {
            val parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            val pdfRenderer = PdfRenderer(parcelFileDescriptor)

            if (pdfRenderer.pageCount > 0) {
                val pageCount = pdfRenderer.pageCount
                val currentPage = pdfRenderer.openPage(0)

                // Render first page to a high-res bitmap
                val renderWidth = currentPage.width * 2
                val renderHeight = currentPage.height * 2
                val bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888)
                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                // The page is closed before its renderer and the renderer before the descriptor;
                // the rendered bitmap stays usable after all three are closed.
                currentPage.close()
                pdfRenderer.close()
                parcelFileDescriptor.close()

                // Create a fullscreen viewer Dialog
                val dialog = Dialog(context, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_pdf_preview, null)
                dialog.setContentView(dialogView)

                dialogView.findViewById<TextView>(R.id.tv_pdf_title).text = "Receipt No: ${data.receiptNo}"
                dialogView.findViewById<TextView>(R.id.tv_pdf_subtitle).text = "${data.hospital.name} • ${data.date}"
                
                val ivPage = dialogView.findViewById<ImageView>(R.id.iv_pdf_page)
                ivPage.setImageBitmap(bitmap)

                // With more than one page the subtitle is replaced, so hospital name and date no
                // longer show.
                if (pageCount > 1) {
                    dialogView.findViewById<TextView>(R.id.tv_pdf_subtitle).text = "Page 1 of $pageCount ? Open PDF for all pages"
                }

                dialogView.findViewById<ImageButton>(R.id.btn_pdf_close).setOnClickListener {
                    dialog.dismiss()
                }

                dialogView.findViewById<ImageButton>(R.id.btn_pdf_share).setOnClickListener {
                    shareReceiptPdf(context, data, qrBitmap)
                }

                dialogView.findViewById<ImageButton>(R.id.btn_pdf_external).setOnClickListener {
                    try {
                        // Uses the same authority string as shareReceiptPdf; the file must lie in
                        // a path the provider is configured to serve, or getUriForFile throws and
                        // the catch below shares instead.
                        val pdfUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", pdfFile)
                        val openPdfIntent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(pdfUri, "application/pdf")
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // NEW_TASK lets the start succeed when the context is not an Activity;
                            // the read grant lets the viewer open the content URI.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(Intent.createChooser(openPdfIntent, "Open Medical Receipt (PDF)"))
                    } catch (e: Exception) {
                        shareReceiptPdf(context, data, qrBitmap)
                    }
                }

                dialog.show()
            } else {
                // A PDF with zero pages shows nothing and raises no message.
                pdfRenderer.close()
                parcelFileDescriptor.close()
            }
        } catch (e: Exception) {
            // Fall back to sharing the PDF
            shareReceiptPdf(context, data, qrBitmap)
        }
    }

    /**
     * Builds a new PDF and offers it through ACTION_SEND; generation or launch errors raise a
     * toast with the exception message.
     */
    private fun shareReceiptPdf(context: Context, data: ReceiptData, qrBitmap: Bitmap?) {
        try {
            val pdfFile = createReceiptPdf(context, data, qrBitmap)
            if (pdfFile != null && pdfFile.exists()) {
                val fileUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    pdfFile
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    putExtra(Intent.EXTRA_SUBJECT, "${data.hospital.name} Receipt - ${data.receiptNo}")
                    // The second line of the text is "Verification: <url>" when a URL exists,
                    // otherwise empty, so the message can end with a bare newline.
                    putExtra(Intent.EXTRA_TEXT, "Official Medical Receipt: ${data.receiptNo} from ${data.hospital.name}\n${if (!data.verificationUrl.isNullOrEmpty()) "Verification: ${data.verificationUrl}" else ""}")
                    // Without this grant the receiving app could not read the FileProvider URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(shareIntent, "Share Receipt (PDF)"))
            } else {
                Toast.makeText(context, "Could not generate PDF receipt", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error sharing receipt: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Draws the receipt onto A4 pages with a single vertical cursor y, the text baseline for the
     * next line. Items break onto new pages; the totals and QR block move to a new page when they
     * would not fit. IOExceptions from the write reach the callers, which catch them.
     */
    @Throws(IOException::class)
    private fun createReceiptPdf(context: Context, data: ReceiptData, qrBitmap: Bitmap?): File {
        val pdfDocument = PdfDocument()

        val pageWidth = 595 // A4 Width in points
        val pageHeight = 842 // A4 Height in points
        val padding = 40f
        // Content must end 58 points above the page bottom, i.e. at y 784 on an 842-point page.
        val bottomMargin = 58f

        var pageNumber = 1
        var pageInfo =
            PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        var page = pdfDocument.startPage(pageInfo)
        var canvas = page.canvas
        // Every drawing step advances y, so the order of the steps below sets the layout.
        var y = padding // current vertical drawing cursor

        // setup fonts and paints
        val cs = MelrelinHospitalApp.instance.sessionManager.getCurrencySymbol().ifEmpty { "Rs" }
        val backendCs = data.hospital.currencySymbol
        val formattedCs = if (!backendCs.isNullOrEmpty()) backendCs else cs

        val textPaintTitle = Paint().apply {
            color = Color.parseColor("#0891B2") // Cyan
            textSize = 20f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        val textPaintHeading = Paint().apply {
            color = Color.parseColor("#0F172A") // Slate 900
            textSize = 14f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        val paintNormal = Paint().apply {
            color = Color.parseColor("#334155") // Slate 700
            textSize = 10f
            typeface = Typeface.DEFAULT
            isAntiAlias = true
        }

        val paintBold = Paint().apply {
            color = Color.parseColor("#1E293B") // Slate 800
            textSize = 10f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        val paintGray = Paint().apply {
            color = Color.parseColor("#64748B") // Slate 500
            textSize = 9f
            typeface = Typeface.DEFAULT
            isAntiAlias = true
        }

        val linePaint = Paint().apply {
            color = Color.parseColor("#E2E8F0") // Slate 200
            strokeWidth = 1f
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

        val boxPaint = Paint().apply {
            color = Color.parseColor("#F8FAFC") // Slate 50
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        // Draw Status Box
        val statusPaint = Paint().apply {
            color = Color.parseColor(if (data.status.equals("paid", ignoreCase = true)) "#DCFCE7" else "#FEF3C7") // Green or Amber tint
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        val statusTextPaint = Paint().apply {
            color = Color.parseColor(if (data.status.equals("paid", ignoreCase = true)) "#166534" else "#92400E") // Dark Green or Dark Amber
            textSize = 10f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        // Header
        y = padding
        // Hospital Name
        canvas.drawText(data.hospital.name, padding, y, textPaintTitle)
        y += 16f

        // Hospital address and details
        canvas.drawText(data.hospital.address ?: "", padding, y, paintGray)
        y += 14f
        
        // Null or blank phone and email are dropped; with both present they are joined by "  |  ",
        // with neither the line is empty.
        val contactLine = listOfNotNull(data.hospital.phone, data.hospital.email)
            .filter { it.isNotBlank() }
            .joinToString("  |  ")
        canvas.drawText(contactLine, padding, y, paintGray)
        
        // Right side top corner: Status badge
        val statusText = data.status.uppercase()
        // The badge is the text width plus 12 points each side, and spans y 30 to 54 from the top
        // padding, with the text baseline at 46, independent of the cursor.
        val statusWidth = statusTextPaint.measureText(statusText) + 24f
        val statusHeight = 24f
        val statusLeft = pageWidth - padding - statusWidth
        val statusRect = RectF(statusLeft, padding - 10f, statusLeft + statusWidth, padding - 10f + statusHeight)
        canvas.drawRoundRect(statusRect, 6f, 6f, statusPaint)
        canvas.drawText(statusText, statusLeft + 12f, padding + 6f, statusTextPaint)
        
        // After the three header lines y is 70; this line is drawn at 90 and the heading sits at
        // 112.
        y += 20f
        canvas.drawLine(padding, y, pageWidth - padding, y, linePaint)
        y += 22f

        // Receipt reference line
        canvas.drawText("OFFICIAL MEDICAL RECEIPT", padding, y, textPaintHeading)
        val refStr = "Receipt No: ${data.receiptNo}   •   Date: ${data.date}"
        // Right-aligns the reference by subtracting its measured width from the right margin at
        // 555.
        canvas.drawText(refStr, pageWidth - padding - paintBold.measureText(refStr), y, paintBold)
        y += 16f

        // Patient and visit panel
        val panelHeight = 64f
        // The panel spans y 128 to 192 and is filled first, then stroked, so the border sits on
        // top of the fill.
        val panelRect = RectF(padding, y, pageWidth - padding, y + panelHeight)
        canvas.drawRoundRect(panelRect, 8f, 8f, boxPaint)
        canvas.drawRoundRect(panelRect, 8f, 8f, linePaint)

        val leftCol = padding + 16f
        // The right column starts halfway across the 515-point content width plus 16: 40 + 257.5 +
        // 16 = 313.5.
        val rightCol = padding + (pageWidth - 2 * padding) / 2 + 16f

        canvas.drawText("PATIENT DETAILS", leftCol, y + 18f, paintBold)
        canvas.drawText("Name: ${data.patient.name} (${data.patient.patientCode})", leftCol, y + 34f, paintNormal)
        canvas.drawText("Phone: ${data.patient.phone ?: "N/A"}  •  Gender: ${data.patient.gender ?: "N/A"}", leftCol, y + 50f, paintNormal)

        canvas.drawText("VISIT & BILLING DETAILS", rightCol, y + 18f, paintBold)
        canvas.drawText("Department / Section: ${data.section}", rightCol, y + 34f, paintNormal)
        canvas.drawText(if (!data.doctorName.isNullOrEmpty()) "Doctor: ${data.doctorName}" else "Payment: ${data.paymentMode}", rightCol, y + 50f, paintNormal)

        // The table header baseline lands at 128 + 64 + 24 = 216.
        y += panelHeight + 24f

        // Itemized charges table
        val tblY = y
        // The shaded band runs from 14 points above the header baseline to 8 below it, so the bold
        // labels sit inside it.
        val tblHeaderRect = RectF(padding, tblY - 14f, pageWidth - padding, tblY + 8f)
        canvas.drawRect(tblHeaderRect, boxPaint)
        canvas.drawLine(padding, tblHeaderRect.top, pageWidth - padding, tblHeaderRect.top, linePaint)
        canvas.drawLine(padding, tblHeaderRect.bottom, pageWidth - padding, tblHeaderRect.bottom, linePaint)

        // Render table headers
        val colName = padding + 10f
        val colQty = padding + 270f
        val colPrice = padding + 350f
        // Used only by total rows, which have no item columns, so it sits left of the price column
        // at 390.
        val colTotalsLabel = padding + 320f
        // Right edge, at 545, for right-aligned amounts: each is drawn at this x minus its
        // measured width.
        val colTotal = pageWidth - padding - 10f

        canvas.drawText("ITEM / DESCRIPTION", colName, tblY, paintBold)
        canvas.drawText("QTY", colQty, tblY, paintBold)
        canvas.drawText("PRICE", colPrice, tblY, paintBold)
        canvas.drawText("AMOUNT", colTotal - paintBold.measureText("AMOUNT"), tblY, paintBold)

        // The first item row sits at 238.
        y += 22f


        for (item in data.items) {
            // A row needs 18 points, so rows at 238…760 fit: 30 items on the first page, and 41 on
            // each further page starting at y 40. The column headers are not redrawn on later
            // pages.
            if (y + 18f > pageHeight - bottomMargin) {
                pdfDocument.finishPage(page)
                pageNumber++
                pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                page = pdfDocument.startPage(pageInfo)
                canvas = page.canvas
                y = padding
            }
            canvas.drawText(item.name, colName, y, paintNormal)
            canvas.drawText(item.quantity.toString(), colQty, y, paintNormal)
            canvas.drawText("$formattedCs${String.format("%.2f", item.unitPrice)}", colPrice, y, paintNormal)
            val amountStr = "$formattedCs${String.format("%.2f", item.amount)}"
            canvas.drawText(amountStr, colTotal - paintNormal.measureText(amountStr), y, paintNormal)
            y += 18f
        }

        // Reserves 260 points for the totals and QR box. On the first page, 15 items leave y at
        // 508 (508 + 260 = 768 fits); 16 items give 526, which exceeds 784 and starts a new page.
        if (y + 260f > pageHeight - bottomMargin) {
            pdfDocument.finishPage(page)
            pageNumber++
            pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            page = pdfDocument.startPage(pageInfo)
            canvas = page.canvas
            y = padding
        }

        y += 8f
        canvas.drawLine(padding, y, pageWidth - padding, y, linePaint)
        y += 18f

        // Draw subtotals
        fun drawTotalRow(label: String, value: String, bold: Boolean = false, large: Boolean = false) {
            val txtPaint = if (bold) paintBold else paintNormal
            // Copies paintBold so changing colour and size does not alter the shared paint used
            // elsewhere.
            val valPaint = if (bold) Paint(paintBold).apply {
                if (large) color = Color.parseColor("#0891B2")
                textSize = if (large) 12f else 10f
            } else paintNormal
            canvas.drawText(label, colTotalsLabel, y, txtPaint)
            canvas.drawText(value, colTotal - valPaint.measureText(value), y, valPaint)
            // The large row advances 18 points and the others 15.
            y += if (large) 18f else 15f
        }

        drawTotalRow("Subtotal:", "$formattedCs${String.format("%.2f", data.subtotal)}")
        // Unlike the dialog, the PDF lists discount and tax as separate rows, each only when
        // positive.
        if (data.discount > 0) {
            drawTotalRow("Discount:", "-${formattedCs}${String.format("%.2f", data.discount)}")
        }
        if (data.tax > 0) {
            drawTotalRow("Tax:", "+${formattedCs}${String.format("%.2f", data.tax)}")
        }
        drawTotalRow("Total Net Amount:", "$formattedCs${String.format("%.2f", data.netAmount)}", true, true)
        data.paidAmount?.let { drawTotalRow("Paid Amount:", "$formattedCs${String.format("%.2f", it)}", true) }
        data.balance?.let { drawTotalRow("Balance Due:", "$formattedCs${String.format("%.2f", it)}", true) }

        y += 24f

        // QR verification box
        val qrBoxHeight = 110f
        // The box starts 24 points below the last total and is 110 points high.
        val qrBoxRect = RectF(padding, y, pageWidth - padding, y + qrBoxHeight)
        canvas.drawRoundRect(qrBoxRect, 8f, 8f, boxPaint)
        canvas.drawRoundRect(qrBoxRect, 8f, 8f, linePaint)

        // Draw official generated QR code
        var qrLeftCol = padding + 16f
        var qrSize = 82f
        // With a bitmap the text starts at 40 + 16 + 82 + 14 = 152; without one it starts at 56,
        // where the image would be.
        if (qrBitmap != null) {
            val qrRect = RectF(qrLeftCol, y + 14f, qrLeftCol + qrSize, y + 14f + qrSize)
            // A null Paint draws the bitmap with default settings, scaled into the 82-point
            // square.
            canvas.drawBitmap(qrBitmap, null, qrRect, null)
            qrLeftCol += qrSize + 14f
        }

        // Text verification statment
        canvas.drawText("OFFICIAL DIGITAL VERIFICATION", qrLeftCol, y + 28f, paintBold)
        canvas.drawText("Scan this official QR code with any mobile device or scanner to verify", qrLeftCol, y + 43f, paintGray)
        canvas.drawText("the authenticity and clinical validity of this receipt directly on the hospital portal.", qrLeftCol, y + 56f, paintGray)
        
        canvas.drawText("Authorized & Cryptographically Verified • Computer Generated", qrLeftCol, y + 71f, paintGray)

        // Footer
        val footY = pageHeight - padding + 10f
        canvas.drawLine(padding, footY - 12f, pageWidth - padding, footY - 12f, linePaint)
        canvas.drawText("Melrelin Hospital Health Information System — Confidential Medical Record", padding, footY, paintGray)
        val printTimeStr = "Printed on: ${data.date}"
        canvas.drawText(printTimeStr, pageWidth - padding - paintGray.measureText(printTimeStr), footY, paintGray)

        // finish page
        pdfDocument.finishPage(page)

        // Save to file system
        val safeFileName = data.receiptNo.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        val pdfFile = File(context.cacheDir, "receipt_$safeFileName.pdf")
        
        // Both are released even when the write fails.
        try {
            // use closes the stream even if writeTo throws, and the exception then reaches the
            // caller after the document is closed.
            FileOutputStream(pdfFile).use { fos ->
                pdfDocument.writeTo(fos)
                fos.flush()
            }
        } finally {
            pdfDocument.close()
        }
        
        // The same path is returned for every call with the same receipt number, so a newer PDF
        // replaces an older one.
        return pdfFile
    }

}
