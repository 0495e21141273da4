/*
 * Lists the user's pharmacy bills as record cards with pull-to-refresh. loadPharmacy fetches them
 * through ApiClient, rewrites pharmacyList in place and then notifies the adapter. That list is
 * the same instance the adapter was built on, so replacing it would leave the adapter showing
 * stale data. Each card shows the bill number, date, clinician and each medicine with its quantity
 * and optional batch. A header button opens PrescriptionsActivity.
 */
package com.melrelin.hospital.ui

import android.content.Intent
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
import com.melrelin.hospital.api.PharmacyBillItem
import com.melrelin.hospital.api.PharmacyResponse
import com.melrelin.hospital.ui.view.RecordCard
import com.melrelin.hospital.ui.view.RecordCardAdapter

class PharmacyActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerPharmacy: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * Shared with the adapter; always clear and refill it, never reassign it.
     */
    private val pharmacyList = mutableListOf<PharmacyBillItem>()
    private lateinit var adapter: RecordCardAdapter<PharmacyBillItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pharmacy)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_prescriptions).setOnClickListener {
            startActivity(Intent(this, PrescriptionsActivity::class.java))
        }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerPharmacy = findViewById(R.id.recycler_pharmacy)
        tvEmpty = findViewById(R.id.tv_empty)

        // The lambda runs for each bill to build its card from the bill's fields.
        adapter = RecordCardAdapter(pharmacyList) { item ->
            header("Medicines dispensed", item.billNo)
            section("Dispensing details", "Date" to RecordCard.date(item.date), "Clinician" to item.doctorName)
            // Each medicine becomes a label-to-text pair, and the spread passes the list as
            // varargs. Example: quantity 2 with batch B12 gives "Quantity 2 · Batch B12"; a blank
            // batch gives just "Quantity 2".
            section("Medicines", *item.medicines.map { medicine ->
                medicine.name to listOfNotNull(
                    "Quantity ${medicine.quantity}",
                    medicine.batchNo.takeIf { it.isNotBlank() }?.let { "Batch $it" }
                ).joinToString(" · ")
            }.toTypedArray())
            receipt("pharmacy", item.id)
        }
        recyclerPharmacy.layoutManager = LinearLayoutManager(this)
        recyclerPharmacy.adapter = adapter

        swipeRefresh.setOnRefreshListener { loadPharmacy() }
        loadPharmacy()
    }

    private fun loadPharmacy() {
        // The spinner is also shown for the first load, not only for swipes.
        swipeRefresh.isRefreshing = true
        ApiClient.getPharmacy(this, object : ApiClient.ApiCallback<PharmacyResponse> {
            override fun onSuccess(result: PharmacyResponse) {
                swipeRefresh.isRefreshing = false
                // Cleared before the status check, so a non-success status or empty data empties
                // the list and shows the empty text.
                pharmacyList.clear()
                if (result.status == "success" && result.data.isNotEmpty()) {
                    pharmacyList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                adapter.notifyDataSetChanged()
            }
            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@PharmacyActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // After a failed refresh the earlier items stay on screen; the empty text appears
                // only when nothing is loaded.
                if (pharmacyList.isEmpty()) tvEmpty.visibility = View.VISIBLE
            }
        })
    }
}
