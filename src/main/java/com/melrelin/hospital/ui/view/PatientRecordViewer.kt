/*
 * Downloads a patient document through ApiClient and, once it arrives, opens
 * PatientDocumentActivity with the file's name and MIME type as extras. If the download fails, the
 * error text is shown as a short toast.
 */
package com.melrelin.hospital.ui.view

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.ui.PatientDocumentActivity
import java.io.File

object PatientRecordViewer {
    fun openFile(context: Context, type: String, id: Int) {
        ApiClient.downloadPatientDocument(context, type, id, object : ApiClient.ApiCallback<Pair<File, String>> {
            override fun onSuccess(result: Pair<File, String>) {
                val (file, mime) = result
                // Only the file's name is sent, not its full path, so the activity receives the
                // file by name alone.
                context.startActivity(
                    Intent(context, PatientDocumentActivity::class.java)
                        .putExtra("document_file", file.name)
                        .putExtra("document_mime", mime)
                )
            }

            override fun onError(error: String) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
