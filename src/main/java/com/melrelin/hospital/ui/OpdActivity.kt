/*
 * Shows outpatient visits in a pull-to-refresh list. onCreate binds the views, builds a
 * RecordCardAdapter over opdList that lays out one card per visit, and starts the first load.
 * loadOpdData calls ApiClient.getOpd, and its callbacks refill opdList, toggle the empty message
 * and stop the spinner. A pull gesture runs the same load again.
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
import com.melrelin.hospital.api.OpdItem
import com.melrelin.hospital.api.OpdResponse
import com.melrelin.hospital.ui.view.RecordCard
import com.melrelin.hospital.ui.view.RecordCardAdapter

/**
 * OPD: the patient's outpatient visits, one RecordCard per visit.
 */
class OpdActivity : AppCompatActivity() {

    /**
     * The adapter is given this same list instance, so each load changes its contents in place
     * instead of reassigning it.
     */
    private val opdList = mutableListOf<OpdItem>()

    private lateinit var recyclerOpd: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: RecordCardAdapter<OpdItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opd)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerOpd = findViewById(R.id.recycler_opd)
        tvEmpty = findViewById(R.id.tv_empty)

        // The lambda runs once per visit. It builds a header with the OPD number, then three
        // labelled sections, then calls receipt with "opd" and the visit id.
        adapter = RecordCardAdapter(opdList) { item ->
            header("Outpatient visit", item.opdNo)
            section("Visit",
                "When" to RecordCard.date(item.date),
                "Clinician" to item.doctorName,
                "Case type" to item.caseType)
            section("Clinical details",
                "Symptoms" to item.symptoms,
                "Findings" to item.findings)
            section("Recorded observations",
                "Blood pressure" to item.bp,
                "Pulse" to item.pulse,
                "Temperature" to item.temperature,
                "Respiration" to item.respiration,
                "Height" to item.height,
                "Weight" to item.weight)
            receipt("opd", item.id)
        }

        recyclerOpd.layoutManager = LinearLayoutManager(this)
        recyclerOpd.adapter = adapter

        swipeRefresh.setOnRefreshListener { loadOpdData() }
        // This runs only after every lateinit view and the adapter are assigned, because the load
        // and its callbacks use them.
        loadOpdData()
    }

    private fun loadOpdData() {
        // The spinner is switched on here for both the first load and pull refreshes, and each
        // callback switches it off.
        swipeRefresh.isRefreshing = true
        ApiClient.getOpd(this, object : ApiClient.ApiCallback<OpdResponse> {
            override fun onSuccess(result: OpdResponse) {
                swipeRefresh.isRefreshing = false
                // The list is cleared before the status check, so a reply without "success" or
                // with no data leaves it empty and shows tvEmpty.
                opdList.clear()
                if (result.status == "success" && result.data.isNotEmpty()) {
                    opdList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                adapter.notifyDataSetChanged()
            }
            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@OpdActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // On failure the visits already loaded stay on screen. The empty message appears
                // only if nothing was loaded before.
                if (opdList.isEmpty()) tvEmpty.visibility = View.VISIBLE
            }
        })
    }

}
