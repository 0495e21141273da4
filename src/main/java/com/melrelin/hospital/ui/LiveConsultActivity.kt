/*
 * Shows a screen listing live consultations fetched through ApiClient, with pull-to-refresh and a
 * join button on each row that opens the meeting link in another app. onCreate wires the views,
 * builds the adapter over the activity's own mutable list and starts the first load. Both that
 * first load and later swipe refreshes go through loadConsultations, which refills the same list
 * in place and then notifies the adapter. Join clicks travel from a row's button through a lambda
 * back to the activity, which either opens the URL or shows a toast.
 */
package com.melrelin.hospital.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.LiveConsultItem
import com.melrelin.hospital.api.LiveConsultResponse

class LiveConsultActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerLiveConsult: RecyclerView
    private lateinit var tvEmpty: TextView

    private lateinit var adapter: LiveConsultAdapter
    /**
     * The adapter holds this same list by reference, so it must be changed in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private val consultList = mutableListOf<LiveConsultItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liveconsult)

        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        btnBack.setOnClickListener { finish() }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerLiveConsult = findViewById(R.id.recycler_liveconsult)
        tvEmpty = findViewById(R.id.tv_empty)

        // An empty link only shows a toast. Otherwise, if no app can handle the link,
        // startActivity throws, and the exception message is shown in a toast instead of crashing.
        adapter = LiveConsultAdapter(consultList) { joinUrl ->
            if (joinUrl.isNotEmpty()) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(joinUrl))
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Could not open link: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Meeting link is not available yet", Toast.LENGTH_SHORT).show()
            }
        }

        recyclerLiveConsult.layoutManager = LinearLayoutManager(this)
        recyclerLiveConsult.adapter = adapter

        swipeRefresh.setOnRefreshListener {
            loadConsultations()
        }

        loadConsultations()
    }

    private fun loadConsultations() {
        // Setting this here also makes the spinner appear for the first load from onCreate, not
        // only for a swipe. Each callback clears it.
        swipeRefresh.isRefreshing = true
        ApiClient.getLiveConsult(this, object : ApiClient.ApiCallback<LiveConsultResponse> {
            override fun onSuccess(result: LiveConsultResponse) {
                swipeRefresh.isRefreshing = false
                // The list is cleared before the status check, so a response whose status is not
                // "success" empties the list and shows the empty text.
                consultList.clear()
                if (result.status == "success" && result.data.isNotEmpty()) {
                    consultList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                adapter.notifyDataSetChanged()
            }

            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@LiveConsultActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // On error the rows from the last successful load stay on screen. The empty text
                // appears only when nothing had been loaded before.
                if (consultList.isEmpty()) tvEmpty.visibility = View.VISIBLE
            }
        })
    }

    class LiveConsultAdapter(
        private val items: List<LiveConsultItem>,
        private val onJoinClick: (String) -> Unit
    ) : RecyclerView.Adapter<LiveConsultAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
            val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
            val tvDoctor: TextView = itemView.findViewById(R.id.tv_doctor)
            val tvDateDuration: TextView = itemView.findViewById(R.id.tv_date_duration)
            val btnJoin: Button = itemView.findViewById(R.id.btn_join)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_liveconsult, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            holder.tvTitle.text = item.title
            // Only the first character is uppercased, so "scheduled" becomes "Scheduled". An empty
            // status stays empty.
            holder.tvStatus.text = item.status.replaceFirstChar { it.uppercase() }
            holder.tvDoctor.text = "Doctor: ${if (item.doctorName.isNotEmpty()) item.doctorName else "Assigned Doctor"}"
            holder.tvDateDuration.text = "Date: ${item.date} (Duration: ${item.duration} mins)"

            // Holders are recycled, so the listener is set again on every bind. Capturing item
            // here ties the click to the row currently shown.
            holder.btnJoin.setOnClickListener {
                onJoinClick(item.joinUrl)
            }
        }

        override fun getItemCount(): Int = items.size
    }
}
