/*
 * Lists inpatient admissions from ApiClient.getIpd in a pull-to-refresh RecyclerView. onCreate
 * binds the views, builds a RecordCardAdapter over ipdList with a multi-section card per
 * admission, starts the first load, and sends later swipes to loadIpdData. A successful response
 * clears and refills ipdList before notifying the adapter. An error only shows a toast and keeps
 * the current rows.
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
import com.melrelin.hospital.api.IpdItem
import com.melrelin.hospital.api.IpdResponse
import com.melrelin.hospital.ui.view.RecordCard
import com.melrelin.hospital.ui.view.RecordCardAdapter

class IpdActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerIpd: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Refilled in place by loadIpdData and never reassigned, because this same instance is passed
     * to the adapter's constructor.
     */
    private val ipdList = mutableListOf<IpdItem>()
    private lateinit var adapter: RecordCardAdapter<IpdItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ipd)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerIpd = findViewById(R.id.recycler_ipd)
        tvEmpty = findViewById(R.id.tv_empty)

        // The status shown is Discharged only when discharged equals "yes" ignoring case, for
        // example "YES"; any other value, including "no" or an empty string, gives Admitted.
        adapter = RecordCardAdapter(ipdList) { item ->
            header(
                "Inpatient admission",
                item.ipdNo,
                if (item.discharged.equals("yes", true)) "Discharged" else "Admitted"
            )
            // Admission and discharge dates both go through RecordCard.date, so they share one
            // formatting path with the blood bank screen.
            section(
                "Admission",
                "Admitted" to RecordCard.date(item.admissionDate),
                "Discharged" to RecordCard.date(item.dischargeDate),
                "Ward and bed" to item.bed,
                "Clinician" to item.doctorName,
                "Case type" to item.caseType
            )
            section("Clinical details", "Symptoms" to item.symptoms)
            section(
                "Discharge summary",
                "Diagnosis" to item.dischargeDiagnosis,
                "Procedure" to item.dischargeProcedure,
                "Investigations" to item.dischargeInvestigations,
                "Home treatment" to item.dischargeTreatment
            )
            section(
                "Recorded observations",
                "Blood pressure" to item.bp,
                "Pulse" to item.pulse,
                "Temperature" to item.temperature,
                "Respiration" to item.respiration,
                "Height" to item.height,
                "Weight" to item.weight
            )
            // Unlike the blood bank card, this receipt call passes its own label as a third
            // argument.
            receipt("ipd", item.id, "View admission receipt")
        }
        recyclerIpd.layoutManager = LinearLayoutManager(this)
        recyclerIpd.adapter = adapter

        swipeRefresh.setOnRefreshListener { loadIpdData() }
        loadIpdData()
    }

    private fun loadIpdData() {
        // Turned on here so the initial load from onCreate shows the spinner as well as a manual
        // swipe; each callback turns it off.
        swipeRefresh.isRefreshing = true
        ApiClient.getIpd(this, object : ApiClient.ApiCallback<IpdResponse> {
            override fun onSuccess(result: IpdResponse) {
                swipeRefresh.isRefreshing = false
                ipdList.clear()
                // Clearing happens before this check, so a response with a non-success status or
                // no data wipes rows from the previous load and shows the empty label.
                if (result.status == "success" && result.data.isNotEmpty()) {
                    ipdList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                // The whole list may have been replaced, so the adapter is told that everything
                // changed rather than given item ranges.
                adapter.notifyDataSetChanged()
            }

            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@IpdActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // Existing rows stay on screen after a failed refresh; the empty label is shown
                // only if nothing was loaded before.
                if (ipdList.isEmpty()) tvEmpty.visibility = View.VISIBLE
            }
        })
    }
}
