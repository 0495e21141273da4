/*
 * Shows the user's notifications from ApiClient in a pull-to-refresh list, with actions to open
 * one, toggle its read state, delete one, mark all read or delete all. Each action first changes
 * the shared notificationList and redraws the adapter, then sends the matching ApiClient request.
 * Errors from those requests are ignored, so the screen can differ from the server until the next
 * load. The nested adapter holds the same list instance and passes row events back through three
 * lambdas. It never calls the API itself.
 */
package com.melrelin.hospital.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.BaseResponse
import com.melrelin.hospital.api.NotificationItem
import com.melrelin.hospital.api.NotificationsResponse

class NotificationsActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerNotifications: RecyclerView
    private lateinit var tvEmpty: TextView
    
    /**
     * This one list instance is handed to the adapter by reference, so every change here must be
     * followed by a notify call or the RecyclerView keeps drawing stale rows.
     */
    private val notificationList = mutableListOf<NotificationItem>()
    private lateinit var adapter: NotificationsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        findViewById<ImageButton>(R.id.btn_back_notifications).setOnClickListener { finish() }

        swipeRefresh = findViewById(R.id.swipe_refresh_notifications)
        recyclerNotifications = findViewById(R.id.recycler_notifications)
        tvEmpty = findViewById(R.id.tv_empty_notifications)

        // The lambda order must match the adapter constructor: row tap, read toggle, then delete.
        adapter = NotificationsAdapter(notificationList, { item -> handleNotificationClick(item) }, 
            { item -> toggleReadStatus(item) }, { item -> deleteSingleNotification(item) })
        recyclerNotifications.layoutManager = LinearLayoutManager(this)
        recyclerNotifications.adapter = adapter

        swipeRefresh.setOnRefreshListener { loadNotifications() }

        findViewById<View>(R.id.btn_mark_all_read).setOnClickListener { markAllAsRead() }
        findViewById<ImageButton>(R.id.btn_delete_all).setOnClickListener { confirmDeleteAll() }

        // The first load also runs later as the pull-to-refresh handler.
        loadNotifications()
    }

    /**
     * Replaces the list contents with the server's data on each call; the spinner is turned on
     * here and turned off in both callbacks.
     */
    private fun loadNotifications() {
        swipeRefresh.isRefreshing = true

        ApiClient.getNotifications(this, object : ApiClient.ApiCallback<NotificationsResponse> {
            override fun onSuccess(result: NotificationsResponse) {
                swipeRefresh.isRefreshing = false
                // The list is cleared before the status check, so a non-success status or an empty
                // data list leaves no old rows behind and shows the empty text.
                notificationList.clear()

                if (result.status == "success" && result.data.isNotEmpty()) {
                    notificationList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                adapter.notifyDataSetChanged()
            }

            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@NotificationsActivity, "Failed to load notifications: $error", Toast.LENGTH_SHORT).show()
                // On a failed load the previous rows stay; the empty text appears only if nothing
                // had been loaded before.
                if (notificationList.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        })
    }

    private fun handleNotificationClick(item: NotificationItem) {
        // Mark as read implicitly if it's unread when clicked
        if (!item.isRead) {
            // The flag changes on the same object the adapter reads, so the redraw hides the
            // unread dot at once; nothing reverts it if the request fails.
            item.isRead = true
            adapter.notifyDataSetChanged()
            // Notify backend silently; the result is ignored
            ApiClient.markNotificationRead(item.id, false, object : ApiClient.ApiCallback<BaseResponse> {
                override fun onSuccess(result: BaseResponse) {}
                override fun onError(error: String) {}
            })
        }

        // Open the screen matching the notification's action type, otherwise show the message in a dialog
        when (item.actionType.lowercase()) {
            "appointment" -> startActivity(Intent(this, AppointmentsActivity::class.java))
            "prescription" -> startActivity(Intent(this, PrescriptionsActivity::class.java))
            "pharmacy" -> startActivity(Intent(this, PharmacyActivity::class.java))
            "radiology" -> startActivity(Intent(this, RadiologyActivity::class.java))
            "pathology" -> startActivity(Intent(this, PathologyActivity::class.java))
            "billing" -> startActivity(Intent(this, BillingActivity::class.java))
            "vitals" -> startActivity(Intent(this, VitalsActivity::class.java))
            "ipd" -> startActivity(Intent(this, IpdActivity::class.java))
            "opd" -> startActivity(Intent(this, OpdActivity::class.java))
            else -> {
                // Messages may carry HTML, for example "<b>Lab</b> ready" becomes "Lab ready"; if
                // parsing throws, the raw text is shown instead.
                val plainMsg = try {
                    HtmlCompat.fromHtml(item.message, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
                } catch (e: Exception) { item.message }
                AlertDialog.Builder(this)
                    .setTitle(item.title)
                    .setMessage("$plainMsg\n\nDate: ${item.date}")
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    /**
     * Flips isRead locally, then sends the request that matches the new state: true goes to
     * markNotificationRead with the single-item false flag, and false goes to
     * markNotificationUnread.
     */
    private fun toggleReadStatus(item: NotificationItem) {
        val newStatus = !item.isRead
        item.isRead = newStatus
        adapter.notifyDataSetChanged()

        if (newStatus) {
            ApiClient.markNotificationRead(item.id, false, object : ApiClient.ApiCallback<BaseResponse> {
                override fun onSuccess(result: BaseResponse) {}
                override fun onError(error: String) {}
            })
        } else {
            ApiClient.markNotificationUnread(item.id, object : ApiClient.ApiCallback<BaseResponse> {
                override fun onSuccess(result: BaseResponse) {}
                override fun onError(error: String) {}
            })
        }
    }

    private fun deleteSingleNotification(item: NotificationItem) {
        // indexOf matches by equals; a second delete tap on a row already removed gets -1, so
        // nothing is removed twice and no second request is sent.
        val index = notificationList.indexOf(item)
        if (index != -1) {
            notificationList.removeAt(index)
            // Notifying the exact removed index, after removeAt, keeps later rows at their correct
            // positions and lets the removal animate.
            adapter.notifyItemRemoved(index)

            if (notificationList.isEmpty()) {
                tvEmpty.visibility = View.VISIBLE
            }

            // The row is already gone locally, and an error here does not put it back.
            ApiClient.deleteNotification(item.id, false, object : ApiClient.ApiCallback<BaseResponse> {
                override fun onSuccess(result: BaseResponse) {
                    Toast.makeText(this@NotificationsActivity, "Notification deleted", Toast.LENGTH_SHORT).show()
                }
                override fun onError(error: String) {}
            })
        }
    }

    private fun markAllAsRead() {
        // An empty list skips both the redraw and the bulk request.
        if (notificationList.isEmpty()) return

        for (item in notificationList) {
            item.isRead = true
        }
        adapter.notifyDataSetChanged()

        // Id 0 with the true flag asks for every notification at once, the same pattern
        // confirmDeleteAll uses with deleteNotification.
        ApiClient.markNotificationRead(0, true, object : ApiClient.ApiCallback<BaseResponse> {
            override fun onSuccess(result: BaseResponse) {
                Toast.makeText(this@NotificationsActivity, "All marked as read", Toast.LENGTH_SHORT).show()
            }
            override fun onError(error: String) {}
        })
    }

    private fun confirmDeleteAll() {
        // The confirmation dialog appears only when there is something to delete.
        if (notificationList.isEmpty()) return

        AlertDialog.Builder(this)
            .setTitle("Delete All Notifications?")
            .setMessage("Are you sure you want to remove all notifications?")
            .setPositiveButton("Delete All") { _, _ ->
                notificationList.clear()
                adapter.notifyDataSetChanged()
                // The empty text is set directly because the list was just cleared.
                tvEmpty.visibility = View.VISIBLE

                ApiClient.deleteNotification(0, true, object : ApiClient.ApiCallback<BaseResponse> {
                    override fun onSuccess(result: BaseResponse) {
                        Toast.makeText(this@NotificationsActivity, "All notifications cleared", Toast.LENGTH_SHORT).show()
                    }
                    override fun onError(error: String) {}
                })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Binds each NotificationItem to an item_notification row. It keeps no state beyond the list
     * reference, so getItemCount follows whatever the activity puts in notificationList.
     */
    class NotificationsAdapter(
        private val items: List<NotificationItem>,
        private val onItemClick: (NotificationItem) -> Unit,
        private val onToggleRead: (NotificationItem) -> Unit,
        private val onDelete: (NotificationItem) -> Unit
    ) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
            return ViewHolder(view)
        }

        /**
         * Holders are recycled, so both read-state branches set every property and the listeners
         * are attached again on each bind. Without the else branch, a reused row could keep a read
         * item's hidden dot. Each listener captures the item rather than the position.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvTitle.text = item.title
            holder.tvDate.text = item.date
            // Same HTML-to-plain-text fallback as the activity's dialog, so a malformed message
            // still shows its raw text.
            val plainMsg = try {
                HtmlCompat.fromHtml(item.message, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
            } catch (e: Exception) { item.message }
            holder.tvMessage.text = plainMsg

            // A read row hides the dot and shows a muted "Read" label; an unread row shows the dot
            // and a primary-coloured "Mark Read".
            if (item.isRead) {
                holder.vUnreadDot.visibility = View.GONE
                holder.btnToggleRead.text = "Read"
                holder.btnToggleRead.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_muted))
            } else {
                holder.vUnreadDot.visibility = View.VISIBLE
                holder.btnToggleRead.text = "Mark Read"
                holder.btnToggleRead.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.primary))
            }

            holder.itemView.setOnClickListener { onItemClick(item) }
            holder.btnToggleRead.setOnClickListener { onToggleRead(item) }
            holder.btnDelete.setOnClickListener { onDelete(item) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Child views are looked up once per holder, so binding does not search the row's views on
         * every scroll.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vUnreadDot: View = itemView.findViewById(R.id.v_unread_dot)
            val tvTitle: TextView = itemView.findViewById(R.id.tv_notif_title)
            val tvDate: TextView = itemView.findViewById(R.id.tv_notif_date)
            val tvMessage: TextView = itemView.findViewById(R.id.tv_notif_message)
            val btnToggleRead: TextView = itemView.findViewById(R.id.btn_notif_toggle_read)
            val btnDelete: ImageButton = itemView.findViewById(R.id.btn_notif_delete)
        }
    }
}
