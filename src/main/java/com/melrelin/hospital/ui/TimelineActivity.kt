/*
 * Displays timeline entries fetched through ApiClient.getTimeline in a pull-to-refresh
 * RecyclerView of record cards. onCreate binds the views, builds the adapter over timelineList and
 * starts the first load, and each later swipe calls loadTimeline again. The adapter and the
 * network callbacks share timelineList: a successful response replaces its contents in place, and
 * an error leaves it unchanged.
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
import com.melrelin.hospital.api.TimelineItem
import com.melrelin.hospital.api.TimelineResponse
import com.melrelin.hospital.ui.view.PatientRecordViewer
import com.melrelin.hospital.ui.view.RecordCard
import com.melrelin.hospital.ui.view.RecordCardAdapter

class TimelineActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerTimeline: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * The adapter keeps this same list instance, so loads must change its contents rather than
     * reassign it, then notify the adapter.
     */
    private val timelineList = mutableListOf<TimelineItem>()
    private lateinit var adapter: RecordCardAdapter<TimelineItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timeline)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            finish()
        }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerTimeline = findViewById(R.id.recycler_timeline)
        tvEmpty = findViewById(R.id.tv_empty)

        // The lambda describes one card per item: a header with the title and the formatted date,
        // the description in a section with a blank label, and an attachment action when one
        // applies.
        adapter = RecordCardAdapter(timelineList) { item ->
            header(item.title, RecordCard.date(item.date))
            section("Timeline entry", "" to item.description)
            // Without an explicit flag, an attachment exists when a document URL is present
            if (item.hasFile ?: !item.documentUrl.isNullOrBlank()) {
                action("Open attachment") {
                    // The attachment is opened by the "timeline" kind and the item's id, not by
                    // documentUrl.
                    PatientRecordViewer.openFile(context, "timeline", item.id)
                }
            }
        }
        recyclerTimeline.layoutManager = LinearLayoutManager(this)
        recyclerTimeline.adapter = adapter

        swipeRefresh.setOnRefreshListener {
            loadTimeline()
        }

        loadTimeline()
    }

    private fun loadTimeline() {
        // The spinner is shown for both the first load and swipes, and each callback path clears
        // it.
        swipeRefresh.isRefreshing = true
        ApiClient.getTimeline(this, object : ApiClient.ApiCallback<TimelineResponse> {
            override fun onSuccess(result: TimelineResponse) {
                swipeRefresh.isRefreshing = false
                // The list is cleared before the status check, so a non-success status or empty
                // data empties the screen and shows the empty message.
                timelineList.clear()
                if (result.status == "success" && result.data.isNotEmpty()) {
                    timelineList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                adapter.notifyDataSetChanged()
            }
            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@TimelineActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // After a failed refresh the previous entries stay visible, and the empty message
                // appears only if nothing has loaded yet.
                if (timelineList.isEmpty()) tvEmpty.visibility = View.VISIBLE
            }
        })
    }
}
