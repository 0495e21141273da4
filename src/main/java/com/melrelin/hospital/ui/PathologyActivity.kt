/*
 * Lists pathology orders in a pull-to-refresh list. onCreate binds the views, builds a
 * RecordCardAdapter over reportList whose card layout depends on r.released, and starts
 * loadPathology. loadPathology calls ApiClient.getPathology, and its callbacks refill reportList,
 * toggle tvEmpty and stop the spinner.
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
import com.melrelin.hospital.api.PathologyReportItem
import com.melrelin.hospital.api.PathologyResponse
import com.melrelin.hospital.ui.view.PatientRecordViewer
import com.melrelin.hospital.ui.view.RecordCard
import com.melrelin.hospital.ui.view.RecordCardAdapter

/**
 * Pathology: an unreleased order shows an "awaiting" note; a released
 * report shows its findings and results, plus a row that opens the report
 * file through PatientRecordViewer.openFile() when one exists.
 */
class PathologyActivity : AppCompatActivity() {

    private val reportList = mutableListOf<PathologyReportItem>()

    private lateinit var recyclerPathology: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: RecordCardAdapter<PathologyReportItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pathology)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerPathology = findViewById(R.id.recycler_pathology)
        tvEmpty = findViewById(R.id.tv_empty)

        // The title falls back to "Pathology test" when testName is blank, and the status text
        // follows r.released.
        adapter = RecordCardAdapter(reportList) { r ->
            header(
                r.testName.ifBlank { "Pathology test" },
                r.billNo,
                if (r.released) "Released" else "Awaiting release"
            )
            section("Test details",
                "Ordered" to RecordCard.date(r.orderedDate),
                "Collection" to RecordCard.date(r.collectionDate),
                "Report date" to RecordCard.date(r.reportingDate))
            if (r.released) {
                section("Report findings", "" to r.description)
                // Each parameter becomes one row, spread into the section as separate pairs. A
                // null parameters list gives an empty array, so the section gets no rows.
                section("Results", *(r.parameters ?: emptyList()).map { p ->
                    val value = listOf(p.reportValue, p.unit)
                        .filter { !it.isNullOrBlank() }
                        .joinToString(" ")
                    // A null or blank range becomes null, and filterNotNull then drops it. With
                    // range "3.5-5.5", the row reads "5.2 mmol/L" and then "Reference range
                    // 3.5-5.5" on the next line.
                    val rangeText = p.referenceRange
                        ?.takeIf { it.isNotBlank() }
                        ?.let { "Reference range $it" }
                    p.parameterName to listOf(value, rangeText)
                        .filterNotNull()
                        .joinToString("\n")
                }.toTypedArray())
                // The action is added only when a file exists and reportId is positive, so
                // openFile never receives a zero or negative id.
                if (r.hasFile && r.reportId > 0) {
                    action("Open report document") {
                        PatientRecordViewer.openFile(context, "pathology", r.reportId)
                    }
                }
            } else {
                section("Report",
                    "" to "Your results will appear here when the hospital releases them.")
            }
            receipt("pathology", r.id)
        }

        recyclerPathology.layoutManager = LinearLayoutManager(this)
        recyclerPathology.adapter = adapter

        swipeRefresh.setOnRefreshListener { loadPathology() }
        loadPathology()
    }

    private fun loadPathology() {
        swipeRefresh.isRefreshing = true
        ApiClient.getPathology(this, object : ApiClient.ApiCallback<PathologyResponse> {
            override fun onSuccess(result: PathologyResponse) {
                swipeRefresh.isRefreshing = false
                // The list is cleared before the status check, so a non-"success" reply or empty
                // data leaves no old reports and shows tvEmpty.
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
                Toast.makeText(this@PathologyActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // Reports already loaded stay visible after an error. tvEmpty appears only if
                // nothing had loaded.
                if (reportList.isEmpty()) tvEmpty.visibility = View.VISIBLE
            }
        })
    }

}
