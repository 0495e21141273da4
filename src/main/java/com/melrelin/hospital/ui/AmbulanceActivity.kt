/*
 * Shows a pull-to-refresh list of ambulance call records fetched through ApiClient, each drawn as
 * a card with journey and vehicle sections and a receipt entry. onCreate wires the views and
 * adapter, then starts the first load, and every swipe reruns that same load. ambulanceList is
 * handed to the adapter and refilled in place on each load, followed by a full redraw.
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
import com.melrelin.hospital.api.AmbulanceItem
import com.melrelin.hospital.api.AmbulanceResponse
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.ui.view.RecordCard
import com.melrelin.hospital.ui.view.RecordCardAdapter

class AmbulanceActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerAmbulance: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: RecordCardAdapter<AmbulanceItem>
    /**
     * Backing list given to the adapter, and only loadAmbulance changes it.
     */
    private val ambulanceList = mutableListOf<AmbulanceItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambulance)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerAmbulance = findViewById(R.id.recycler_ambulance)
        tvEmpty = findViewById(R.id.tv_empty)

        adapter = RecordCardAdapter(ambulanceList) { item ->
            header("Ambulance call", item.billNo)
            section(
                "Journey",
                "Date" to RecordCard.date(item.date),
                "Pickup" to item.callFrom,
                "Destination" to item.callTo,
            )
            section(
                "Vehicle",
                "Vehicle" to listOf(item.vehicleNo, item.vehicleModel).filter { it.isNotBlank() }.joinToString(" "),
                "Driver" to item.driverName,
                "Contact" to item.driverContact,
            )
            receipt("ambulance", item.id)
        }

        recyclerAmbulance.layoutManager = LinearLayoutManager(this)
        recyclerAmbulance.adapter = adapter

        swipeRefresh.setOnRefreshListener { loadAmbulance() }
        loadAmbulance()
    }

    private fun loadAmbulance() {
        // Set by hand so the spinner also shows on the first load from onCreate, not only after a
        // swipe gesture.
        swipeRefresh.isRefreshing = true
        ApiClient.getAmbulance(this, object : ApiClient.ApiCallback<AmbulanceResponse> {
            override fun onSuccess(result: AmbulanceResponse) {
                swipeRefresh.isRefreshing = false
                // Cleared before the status check, so a non-success or empty response wipes
                // earlier rows and shows the empty message.
                ambulanceList.clear()
                if (result.status == "success" && result.data.isNotEmpty()) {
                    ambulanceList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                adapter.notifyDataSetChanged()
            }

            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@AmbulanceActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // Earlier rows stay on a failed load, and the empty message appears only when
                // nothing is listed yet.
                if (ambulanceList.isEmpty()) tvEmpty.visibility = View.VISIBLE
            }
        })
    }
}
