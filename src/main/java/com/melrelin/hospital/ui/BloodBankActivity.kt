/*
 * Shows blood bank issue records from ApiClient.getBloodBank in a pull-to-refresh list. onCreate
 * binds the views, builds a RecordCardAdapter over bloodBankList, starts the first load, and sends
 * every later swipe to loadBloodBank. Both callbacks stop the spinner. A success replaces the list
 * contents. An error keeps any rows already shown and reveals the empty label only when there are
 * none.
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
import com.melrelin.hospital.api.BloodBankItem
import com.melrelin.hospital.api.BloodBankResponse
import com.melrelin.hospital.ui.view.RecordCard
import com.melrelin.hospital.ui.view.RecordCardAdapter

class BloodBankActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerBloodBank: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Refilled in place by loadBloodBank rather than reassigned, because this instance is the one
     * given to the adapter's constructor.
     */
    private val bloodBankList = mutableListOf<BloodBankItem>()
    private lateinit var adapter: RecordCardAdapter<BloodBankItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bloodbank)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerBloodBank = findViewById(R.id.recycler_bloodbank)
        tvEmpty = findViewById(R.id.tv_empty)

        // The lambda describes one card per item through header, section and receipt calls on its
        // receiver; a blank or whitespace-only productName falls back to the fixed title.
        adapter = RecordCardAdapter(bloodBankList) { item ->
            header(
                item.productName.ifBlank { "Blood bank issue" },
                item.billNo
            )
            section(
                "Issue details",
                "Issued" to RecordCard.date(item.date),
                "Blood group" to item.bloodGroup,
                "Bag number" to item.bagNo,
                "Volume" to item.volume
            )
            receipt("bloodbank", item.id)
        }
        recyclerBloodBank.layoutManager = LinearLayoutManager(this)
        recyclerBloodBank.adapter = adapter

        swipeRefresh.setOnRefreshListener { loadBloodBank() }
        loadBloodBank()
    }

    private fun loadBloodBank() {
        // Set before the request so the first load from onCreate shows the spinner too, not only a
        // user swipe.
        swipeRefresh.isRefreshing = true
        ApiClient.getBloodBank(this, object : ApiClient.ApiCallback<BloodBankResponse> {
            override fun onSuccess(result: BloodBankResponse) {
                swipeRefresh.isRefreshing = false
                bloodBankList.clear()
                // A non-success status counts as an empty result: the list was already cleared, so
                // stale rows from an earlier load disappear and the empty label shows.
                if (result.status == "success" && result.data.isNotEmpty()) {
                    bloodBankList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                adapter.notifyDataSetChanged()
            }

            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@BloodBankActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // After a failure, rows from an earlier successful load stay visible, and the
                // label appears only when nothing is listed.
                if (bloodBankList.isEmpty()) tvEmpty.visibility = View.VISIBLE
            }
        })
    }
}
