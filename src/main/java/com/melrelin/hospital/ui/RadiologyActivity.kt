/*
 * Shows the patient's radiology reports as a pull-to-refresh list of cards loaded from
 * ApiClient.getRadiology. onCreate builds a RecordCardAdapter over the shared reportList, with a
 * lambda that turns each report into a card, and then starts the first load. loadRadiology refills
 * that same list in place and notifies the adapter. The refresh spinner turns on before each
 * request and off in both callbacks, and the empty-state text follows the result.
 */
package com.melrelin.hospital.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.RadiologyReportItem
import com.melrelin.hospital.api.RadiologyResponse
import com.melrelin.hospital.ui.view.PatientRecordViewer
import com.melrelin.hospital.ui.view.RecordCard
import com.melrelin.hospital.ui.view.RecordCardAdapter

class RadiologyActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerRadiology: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * This is the one backing list given to the adapter, so loads must change it in place;
     * replacing it would leave the adapter showing the old list.
     */
    private val reportList = ArrayList<RadiologyReportItem>()
    private lateinit var adapter: RecordCardAdapter<RadiologyReportItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_radiology)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerRadiology = findViewById(R.id.recycler_radiology)
        tvEmpty = findViewById(R.id.tv_empty)

        // The lambda runs once per report to build its card; the title falls back to "Radiology
        // scan" when testName is blank.
        adapter = RecordCardAdapter(reportList) { item ->
            header(
                item.testName.ifBlank { "Radiology scan" },
                item.billNo,
                if (item.released) "Released" else "Awaiting release"
            )
            section(
                "Scan details",
                "Ordered" to RecordCard.date(item.orderedDate),
                "Collection" to RecordCard.date(item.collectionDate),
                "Report date" to RecordCard.date(item.reportingDate)
            )
            // Findings, results and the document action appear only for released reports;
            // unreleased ones get a placeholder section instead.
            if (item.released) {
                section("Report findings", "" to item.description)
                // Each parameter becomes a label and value pair: value and unit with blanks
                // dropped, joined by a space, plus a reference line when the range is not blank.
                // For example, "12", "mm" and "10-15" give "12 mm\nReference range 10-15", while a
                // null unit gives just "12".
                section("Results", *item.parameters.orEmpty().map { p ->
                    p.parameterName to listOf(p.reportValue, p.unit).filter { !it.isNullOrBlank() }
                        .joinToString(" ") + (p.referenceRange?.takeIf { it.isNotBlank() }
                        ?.let { "\nReference range $it" } ?: "")
                }.toTypedArray())
                // The open action needs both a file flag and a positive reportId, because the
                // viewer is addressed by that id.
                if (item.hasFile && item.reportId > 0) {
                    action("Open scan document") {
                        PatientRecordViewer.openFile(context, "radiology", item.reportId)
                    }
                }
            } else {
                section(
                    "Report",
                    "" to "Your results will appear here when the hospital releases them."
                )
            }
            // Every card gets a receipt, released or not.
            receipt("radiology", item.id)
        }
        recyclerRadiology.layoutManager = LinearLayoutManager(this)
        recyclerRadiology.adapter = adapter

        swipeRefresh.setOnRefreshListener { loadRadiology() }

        loadRadiology()
    }

    private fun loadRadiology() {
        swipeRefresh.isRefreshing = true
        ApiClient.getRadiology(this, object : ApiClient.ApiCallback<RadiologyResponse> {
            override fun onSuccess(result: RadiologyResponse) {
                swipeRefresh.isRefreshing = false
                // The list is cleared before the status check, so a non-success reply or empty
                // data empties the screen and shows the empty text.
                reportList.clear()
                if (result.status == "success" && result.data.isNotEmpty()) {
                    reportList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                adapter.notifyDataSetChanged()
            }

            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@RadiologyActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // On error, earlier results stay on screen, and the empty text shows only when
                // nothing was loaded before.
                if (reportList.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        })
    }
}
