/*
 * Shows a PDF page or an image from the app's cache directory, named by intent extras, after
 * checking the name and MIME type against fixed patterns; if either check fails the activity
 * closes at once. onCreate builds the layout in code and calls render for page 0. render disables
 * the page buttons, decodes on one background thread and posts the bitmap, page count and button
 * states back to the UI thread. The page field changes only when a render succeeds, so Previous
 * and Next always step from the last page shown. On finish, the cached file is deleted on that
 * same worker thread.
 */
package com.melrelin.hospital.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.melrelin.hospital.R
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.max

class PatientDocumentActivity : AppCompatActivity() {
    /**
     * One thread runs every decode in submission order and also the final delete, so a delete
     * queued in onDestroy runs after any render already waiting.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var document: File? = null
    /**
     * Zero-based index of the PDF page on screen; stays 0 for images.
     */
    private var page = 0
    private lateinit var caption: TextView
    private lateinit var reader: ScrollView
    private lateinit var picture: ImageView
    private lateinit var previous: Button
    private lateinit var next: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fileName = intent.getStringExtra("document_file").orEmpty()
        val mimeType = intent.getStringExtra("document_mime").orEmpty()
        // Only plain cached document names and known types are accepted
        val safeName = Regex("patient-document-[a-zA-Z0-9-]+\\.(pdf|png|jpg)")
        // matches needs the whole name to fit, and the character class has no slash or dot, so the
        // name cannot point outside cacheDir.
        if (!safeName.matches(fileName) ||
            mimeType !in setOf("application/pdf", "image/png", "image/jpeg")
        ) {
            finish()
            return
        }
        val file = File(cacheDir, fileName)
        // Kept so onDestroy can delete the file.
        document = file
        title = "Patient document"

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.color.background)
        }
        root.addView(Button(this).apply {
            text = "Back to record"
            isAllCaps = false
            setOnClickListener { finish() }
        })
        caption = TextView(this).apply {
            text = "Loading document"
            gravity = Gravity.CENTER
            setPadding(8, 10, 8, 10)
        }
        root.addView(caption)
        picture = ImageView(this).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Patient document page"
        }
        reader = ScrollView(this).apply {
            addView(picture, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Zero height with weight 1 gives the scroll view all the height the button and caption
        // leave over.
        root.addView(reader, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Both buttons start disabled and only render enables them; for images they are never
        // added to the layout.
        previous = Button(this).apply { text="Previous"; isAllCaps=false; isEnabled=false }
        next = Button(this).apply { text="Next"; isAllCaps=false; isEnabled=false }
        if (mimeType == "application/pdf") {
            root.addView(LinearLayout(this).apply {
                addView(previous, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(next, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            // Targets are relative to page, the last page rendered successfully.
            previous.setOnClickListener { render(file, mimeType, page - 1) }
            next.setOnClickListener { render(file, mimeType, page + 1) }
        }
        setContentView(root)
        render(file, mimeType, 0)
    }

    private fun render(file: File, mimeType: String, requestedPage: Int) {
        // Disabled while a render runs so taps cannot queue several page changes; they stay
        // disabled if the render fails.
        previous.isEnabled = false
        next.isEnabled = false
        worker.execute {
            // Any exception, such as a missing file, an unreadable PDF, an out-of-range page or a
            // null decode, becomes a failure and shows the error caption.
            val result = runCatching {
                if (mimeType == "application/pdf") {
                    // The descriptor is closed by its own use, so a renderer that fails to open
                    // does not leak it.
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                        PdfRenderer(descriptor).use { renderer ->
                            renderer.openPage(requestedPage).use { pdfPage ->
                                val scale = minOf(2f, 1_800f / maxOf(pdfPage.width, pdfPage.height))
                                val bitmap = Bitmap.createBitmap(
                                    (pdfPage.width * scale).toInt().coerceAtLeast(1),
                                    (pdfPage.height * scale).toInt().coerceAtLeast(1),
                                    Bitmap.Config.ARGB_8888
                                )
                                // Filled white first so areas the page does not paint are not
                                // transparent.
                                bitmap.eraseColor(Color.WHITE)
                                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                // The page count is read here while the renderer is still open.
                                bitmap to renderer.pageCount
                            }
                        }
                    }
                } else {
                    // This first pass reads only the dimensions, without allocating pixels.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file.path, bounds)
                    var sampleSize = 1
                    val options = BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                        inJustDecodeBounds = false
                    }
                    // Downsample until the longer side fits within 2400 px
                    while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 2_400) {
                        sampleSize *= 2
                        options.inSampleSize = sampleSize
                    }
                    // A null decode throws here and becomes a failure; an image counts as one
                    // page.
                    requireNotNull(BitmapFactory.decodeFile(file.path, options)) to 1
                }
            }
            runOnUiThread {
                // The result is dropped when the activity is going away, since its views are no
                // longer shown.
                if (isDestroyed || isFinishing) return@runOnUiThread
                result.onSuccess { (bitmap, pages) ->
                    page = requestedPage
                    picture.setImageBitmap(bitmap)
                    reader.scrollTo(0, 0)
                    caption.text = if (mimeType == "application/pdf") "Page ${page + 1} of $pages" else "Attached image"
                    // Example: with 5 pages on page index 4, Previous is enabled and Next is not,
                    // since 5 < 5 is false; an image (1 page, index 0) disables both.
                    previous.isEnabled = page > 0
                    next.isEnabled = page + 1 < pages
                }.onFailure {
                    caption.text = "This document could not be displayed."
                }
            }
        }
    }

    override fun onDestroy() {
        // The delete runs only on a real finish, not on a configuration-change recreate that still
        // needs the file. It is queued before shutdown, which still runs tasks already submitted.
        if (isFinishing) worker.execute { document?.delete() }
        worker.shutdown()
        super.onDestroy()
    }
}
