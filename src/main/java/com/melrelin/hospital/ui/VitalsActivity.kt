/*
 * Lists recorded vital signs as one card per measurement date, loaded through ApiClient.getVitals
 * with pull-to-refresh. loadVitals merges the response's measurements list with rows unpacked from
 * the per-visit history fields, and normalises names and units through measurementName and
 * measurementUnit. It then removes duplicates, groups the rows by date and sorts the dates newest
 * first before refilling vitalsList. The adapter and the callbacks share vitalsList, which is
 * replaced in place on success and kept as it is on error.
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
import com.melrelin.hospital.api.RecordedMeasurement
import com.melrelin.hospital.api.VitalsResponse
import com.melrelin.hospital.ui.view.RecordCard
import com.melrelin.hospital.ui.view.RecordCardAdapter

class VitalsActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerVitals: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Each element pairs a date string with that date's measurements, and the date is empty for
     * measurements that carry none.
     */
    private val vitalsList = mutableListOf<Pair<String, List<RecordedMeasurement>>>()
    private lateinit var adapter: RecordCardAdapter<Pair<String, List<RecordedMeasurement>>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vitals)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerVitals = findViewById(R.id.recycler_vitals)
        tvEmpty = findViewById(R.id.tv_empty)

        // If RecordCard.date returns a blank string, the header shows fallback text instead.
        adapter = RecordCardAdapter(vitalsList) { (date, entries) ->
            header(RecordCard.date(date).ifBlank { "Measurement date unavailable" })
            // Each measurement becomes a label/value row, and the unit is appended after a space
            // only when it is non-null and non-blank: value "72" with unit "bpm" gives "72 bpm",
            // and with unit null gives "72".
            section("Measurements", *entries.map {
                it.name to listOfNotNull(it.value, it.unit?.takeIf(String::isNotBlank)).joinToString(" ")
            }.toTypedArray())
        }
        recyclerVitals.layoutManager = LinearLayoutManager(this)
        recyclerVitals.adapter = adapter

        swipeRefresh.setOnRefreshListener {
            loadVitals()
        }

        loadVitals()
    }

    private fun loadVitals() {
        swipeRefresh.isRefreshing = true
        ApiClient.getVitals(this, object : ApiClient.ApiCallback<VitalsResponse> {
            override fun onSuccess(result: VitalsResponse) {
                swipeRefresh.isRefreshing = false
                vitalsList.clear()
                // Each history item gives up to six measurements, one for each non-blank vital
                // field, all with the item's date and no unit.
                val legacyMeasurements = result.history.flatMap { item ->
                    listOf(
                        "Blood pressure" to item.bp,
                        "Pulse" to item.pulse,
                        "Temperature" to item.temperature,
                        "Respiration" to item.respiration,
                        "Weight" to item.weight,
                        "Height" to item.height
                    ).filter { it.second.isNotBlank() }
                        .map { (name, value) -> RecordedMeasurement(item.date, name, value, null) }
                }
                // Rows with a blank name or value are dropped, then names and units are normalised
                // so that "bp" and "Blood pressure" group together. In the grouping below, two
                // "Pulse 72" rows with units "bpm" and null keep only the "bpm" one, while two
                // rows with null units keep just the first. Dates sort descending as plain
                // strings, so rows with no date fall under the empty key and come last.
                val allMeasurements = (result.measurements.orEmpty() + legacyMeasurements)
                    .filter { it.value.isNotBlank() && it.name.isNotBlank() }
                    .map { measurement ->
                        measurement.copy(
                            name = measurementName(measurement.name),
                            unit = measurementUnit(measurement.unit)
                        )
                    }

                // Group by date; within a date, keep one entry per distinct unit of the same name and value
                val grouped = allMeasurements.groupBy { it.date.orEmpty() }
                    .map { (date, measurements) ->
                        date to measurements
                            .groupBy { it.name.lowercase() to it.value.trim() }
                            .values
                            .flatMap { duplicateSet -> duplicateSet.filter { !it.unit.isNullOrBlank() }.distinctBy { it.unit }.ifEmpty { listOf(duplicateSet.first()) } }
                    }
                    .sortedByDescending { it.first }
                // vitalsList was already cleared above, so a non-success status leaves the screen
                // empty even when rows were parsed.
                if (result.status == "success" && grouped.isNotEmpty()) {
                    vitalsList.addAll(grouped)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                adapter.notifyDataSetChanged()
            }
            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@VitalsActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // Cards from an earlier load stay visible after a failed refresh.
                if (vitalsList.isEmpty()) tvEmpty.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Common aliases are matched case-insensitively to the same display names that the history
     * rows use, so both sources group together, and unknown names are returned trimmed with their
     * case kept.
     */
    private fun measurementName(value: String): String =
        when (value.trim().lowercase()) {
            "bp", "blood pressure" -> "Blood pressure"
            "pulse", "heart rate" -> "Pulse"
            "temp", "temperature" -> "Temperature"
            "respiration", "respiratory rate" -> "Respiration"
            "weight" -> "Weight"
            "height" -> "Height"
            else -> value.trim()
        }

    /**
     * Spelled-out units become symbols, and "beats per" becomes null so that the row shows the
     * bare value. Any other unit passes through trimmed, and null stays null.
     */
    private fun measurementUnit(value: String?): String? =
        when (value?.trim()?.lowercase()) {
            "kilograms" -> "kg"
            "centimeters", "centimetres" -> "cm"
            "fahrenheit" -> "°F"
            "celsius" -> "°C"
            "beats per" -> null
            else -> value?.trim()
        }
}
