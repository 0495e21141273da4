/*
 * Shows a billing screen that loads data on creation and on each swipe-to-refresh, fills three
 * summary totals, and lists either charges or payment transactions in a single RecyclerView. Both
 * adapters are built over this activity's own mutable lists. A successful load therefore refills
 * those lists in place, notifies both adapters, and calls updateTabs. updateTabs restyles the tab
 * buttons, attaches the adapter for the active tab and sets the empty-state text from the state
 * held in isShowingCharges. Row buttons pass a type string and the item id to ReceiptViewer.
 */
package com.melrelin.hospital.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melrelin.hospital.MelrelinHospitalApp
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.BillingResponse
import com.melrelin.hospital.api.ChargeItem
import com.melrelin.hospital.api.TransactionItem
import com.melrelin.hospital.ui.view.ReceiptViewer

class BillingActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerBilling: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvSumCharges: TextView
    private lateinit var tvSumPaid: TextView
    private lateinit var tvSumDue: TextView
    private lateinit var btnTabCharges: Button
    private lateinit var btnTabTransactions: Button

    /**
     * The adapters receive these exact list objects, so the lists must be cleared and refilled in
     * place rather than reassigned, or the adapters would keep rendering the old contents.
     */
    private val chargesList = mutableListOf<ChargeItem>()
    private val transactionsList = mutableListOf<TransactionItem>()
    
    /**
     * Only the two tab click listeners change this, and updateTabs reads it to decide which
     * adapter, styling and empty message apply.
     */
    private var isShowingCharges = true
    private var currency = "$"

    private lateinit var chargesAdapter: ChargesAdapter
    private lateinit var transactionsAdapter: TransactionsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        // Must be read before the adapters are constructed below, because each adapter keeps the
        // currency string it is given and would not see a later change.
        currency = MelrelinHospitalApp.instance.sessionManager.getCurrencySymbol()

        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerBilling = findViewById(R.id.recycler_billing)
        tvEmpty = findViewById(R.id.tv_empty)
        tvSumCharges = findViewById(R.id.tv_sum_charges)
        tvSumPaid = findViewById(R.id.tv_sum_paid)
        tvSumDue = findViewById(R.id.tv_sum_due)
        btnTabCharges = findViewById(R.id.btn_tab_charges)
        btnTabTransactions = findViewById(R.id.btn_tab_transactions)

        chargesAdapter = ChargesAdapter(chargesList, currency)
        transactionsAdapter = TransactionsAdapter(transactionsList, currency)

        recyclerBilling.layoutManager = LinearLayoutManager(this)
        // Charges is the starting tab, matching isShowingCharges = true; the tab buttons keep
        // their layout styling until updateTabs first runs after a successful load.
        recyclerBilling.adapter = chargesAdapter

        btnTabCharges.setOnClickListener {
            // Tapping the tab that is already active does nothing, so updateTabs only runs on a
            // real switch.
            if (!isShowingCharges) {
                isShowingCharges = true
                updateTabs()
            }
        }

        btnTabTransactions.setOnClickListener {
            if (isShowingCharges) {
                isShowingCharges = false
                updateTabs()
            }
        }

        swipeRefresh.setOnRefreshListener {
            loadBillingData()
        }

        // The initial fetch shows the refresh spinner just as a pull-to-refresh would.
        loadBillingData()
    }

    /**
     * The empty-state visibility is computed from the active tab's list size, so this must run
     * after the lists are refilled. For example, with no charges and 3 transactions, the charges
     * tab shows its empty text and switching to transactions hides it.
     */
    private fun updateTabs() {
        if (isShowingCharges) {
            btnTabCharges.setBackgroundResource(R.drawable.bg_button_gradient)
            btnTabCharges.setTextColor(android.graphics.Color.WHITE)
            btnTabTransactions.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            btnTabTransactions.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))

            recyclerBilling.adapter = chargesAdapter
            tvEmpty.text = "No hospital charge records found"
            tvEmpty.visibility = if (chargesList.isEmpty()) View.VISIBLE else View.GONE
        } else {
            btnTabTransactions.setBackgroundResource(R.drawable.bg_button_gradient)
            btnTabTransactions.setTextColor(android.graphics.Color.WHITE)
            btnTabCharges.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            btnTabCharges.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))

            recyclerBilling.adapter = transactionsAdapter
            tvEmpty.text = "No payment transaction records found"
            tvEmpty.visibility = if (transactionsList.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun loadBillingData() {
        swipeRefresh.isRefreshing = true
        ApiClient.getBilling(this, object : ApiClient.ApiCallback<com.melrelin.hospital.api.BillingResponse> {
            override fun onSuccess(result: com.melrelin.hospital.api.BillingResponse) {
                swipeRefresh.isRefreshing = false
                // Any other status stops the spinner but leaves totals, lists and tabs unchanged
                // and shows no message.
                if (result.status == "success") {
                    // Each total is prefixed with the session currency and fixed to two decimals.
                    // For example, totalCharges 1234.5 with "$" becomes "$1234.50". The decimal
                    // separator follows the default locale.
                    tvSumCharges.text = currency + "%.2f".format(result.summary.totalCharges)
                    tvSumPaid.text = currency + "%.2f".format(result.summary.totalPaid)
                    tvSumDue.text = currency + "%.2f".format(result.summary.balanceDue)

                    chargesList.clear()
                    chargesList.addAll(result.charges)
                    // The whole list is replaced, so a full data-set notification is used rather
                    // than per-item change events.
                    chargesAdapter.notifyDataSetChanged()

                    transactionsList.clear()
                    transactionsList.addAll(result.transactions)
                    transactionsAdapter.notifyDataSetChanged()

                    // Re-applies the current tab so the empty text reflects the freshly loaded
                    // lists.
                    updateTabs()
                }
            }

            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                // On failure the previously loaded totals and rows stay on screen.
                Toast.makeText(this@BillingActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Binds each ChargeItem to an item_charge row. Because it reads the activity's live list, its
     * item count changes whenever that list is refilled and notified.
     */
    class ChargesAdapter(
        private val items: List<ChargeItem>,
        private val currency: String
    ) : RecyclerView.Adapter<ChargesAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvChargeType: TextView = itemView.findViewById(R.id.tv_charge_type)
            val tvChargeDate: TextView = itemView.findViewById(R.id.tv_charge_date)
            val tvCategory: TextView = itemView.findViewById(R.id.tv_category)
            val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
            val btnReceipt: Button = itemView.findViewById(R.id.btn_charge_receipt)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_charge, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // The charge type is shown in upper case regardless of how the server sends it.
            holder.tvChargeType.text = item.chargeType.uppercase()
            holder.tvChargeDate.text = item.date
            holder.tvCategory.text = item.category
            // The row shows the net amount, formatted like the summary totals, e.g. 75 gives
            // "$75.00".
            holder.tvAmount.text = currency + "%.2f".format(item.netAmount)

            holder.btnReceipt.setOnClickListener {
                // Charges open their receipt under the "billing" type, while transactions below
                // use "transaction", each with the item's own id.
                ReceiptViewer.showReceipt(holder.itemView.context, "billing", item.id)
            }
        }

        override fun getItemCount() = items.size
    }

    class TransactionsAdapter(
        private val items: List<TransactionItem>,
        private val currency: String
    ) : RecyclerView.Adapter<TransactionsAdapter.ViewHolder>() {

        /**
         * Holds the six row views looked up once per inflated row so binding does not search the
         * view tree again.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTransId: TextView = itemView.findViewById(R.id.tv_trans_id)
            val tvTransDate: TextView = itemView.findViewById(R.id.tv_trans_date)
            val tvModeSection: TextView = itemView.findViewById(R.id.tv_mode_section)
            val tvTransNote: TextView = itemView.findViewById(R.id.tv_trans_note)
            val tvTransAmount: TextView = itemView.findViewById(R.id.tv_trans_amount)
            val btnReceipt: Button = itemView.findViewById(R.id.btn_trans_receipt)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvTransId.text = item.transactionId
            holder.tvTransDate.text = item.date
            // A null or empty paymentMode falls back to "Payment", and the section is appended in
            // parentheses only when present. For example, "Card" with "Pharmacy" gives "Card
            // (Pharmacy)", and null with an empty section gives "Payment".
            val mode = if (!item.paymentMode.isNullOrEmpty()) item.paymentMode else "Payment"
            val sec = if (!item.section.isNullOrEmpty()) " (${item.section})" else ""
            holder.tvModeSection.text = "$mode$sec"
            holder.tvTransNote.text = if (!item.note.isNullOrEmpty()) item.note else "Payment received"
            // Transactions are money received, so the amount is prefixed with a plus sign; 50
            // gives "+$50.00".
            holder.tvTransAmount.text = "+" + currency + "%.2f".format(item.amount)

            // Both the row and the receipt button open the transaction receipt
            val action = {
                ReceiptViewer.showReceipt(holder.itemView.context, "transaction", item.id)
            }
            // Listeners are reset on every bind because recycled row views get a new item, and a
            // stale lambda would open the previous item's receipt.
            holder.itemView.setOnClickListener { action() }
            holder.btnReceipt.setOnClickListener { action() }
        }

        override fun getItemCount() = items.size
    }
}
