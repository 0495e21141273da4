/*
 * Fetches prescriptions through ApiClient and lists them in a RecyclerView with pull-to-refresh.
 * Tapping an item opens a detail dialog whose medicine rows are built in code. onCreate wires the
 * views, creates the adapter over the activity's own mutable list and starts the first load.
 * loadPrescriptions refills that same list object in place and then notifies the adapter, so the
 * activity and the adapter always share one list. Clicks travel back from the adapter through its
 * lambda to showPrescriptionDetails.
 */
package com.melrelin.hospital.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.PrescriptionItem
import com.melrelin.hospital.api.PrescriptionResponse

class PrescriptionsActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerPrescriptions: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: PrescriptionsAdapter
    /**
     * The adapter holds a reference to this exact list, so it must be cleared and refilled, never
     * reassigned, or the adapter would keep showing the old object.
     */
    private val prescriptionList = mutableListOf<PrescriptionItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prescriptions)

        // Header back button
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            finish()
        }

        // These lateinit views must be assigned before loadPrescriptions runs, because its
        // callbacks write to swipeRefresh and tvEmpty.
        swipeRefresh = findViewById(R.id.swipe_refresh)
        recyclerPrescriptions = findViewById(R.id.recycler_prescriptions)
        tvEmpty = findViewById(R.id.tv_empty)

        // Setup RecyclerView adapter
        adapter = PrescriptionsAdapter(prescriptionList) { item ->
            // On click view item -> show detail dialog
            showPrescriptionDetails(item)
        }
        recyclerPrescriptions.layoutManager = LinearLayoutManager(this)
        recyclerPrescriptions.adapter = adapter

        // Pull to refresh actions
        swipeRefresh.setOnRefreshListener {
            loadPrescriptions()
        }

        // Initial retrieval
        loadPrescriptions()
    }

    /**
     * Shows the refresh spinner, then asks ApiClient for the data. Both callback branches turn the
     * spinner off again. This is shared by the first load and by pull-to-refresh, so a swipe
     * reloads the whole list.
     */
    private fun loadPrescriptions() {
        swipeRefresh.isRefreshing = true
        ApiClient.getPrescriptions(this, object : ApiClient.ApiCallback<PrescriptionResponse> {
            override fun onSuccess(result: PrescriptionResponse) {
                swipeRefresh.isRefreshing = false
                // The list is cleared before the status check, so a reply whose status is not
                // "success" wipes any items shown earlier and only the empty label remains.
                prescriptionList.clear()
                // An empty data list is handled like a failed status: nothing is added and the
                // empty label is shown.
                if (result.status == "success" && result.data.isNotEmpty()) {
                    prescriptionList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                // The whole list may have changed, so every row is rebound rather than tracking
                // single insertions.
                adapter.notifyDataSetChanged()
            }

            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@PrescriptionsActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // A failed reload keeps the previously loaded items on screen. The empty label
                // appears only when nothing has loaded yet.
                if (prescriptionList.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Builds a fresh Dialog on every tap from the tapped item alone. No state is kept between
     * dialogs, and a missing optional field shows fixed placeholder text.
     */
    private fun showPrescriptionDetails(item: PrescriptionItem) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_prescription_detail, null)
        dialog.setContentView(view)
        
        // A transparent window background means only the inflated layout's own background is drawn
        // behind the content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The width is 94% of the screen width, truncated. For example, 1080 px gives 1015 px; the
        // height wraps the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.94).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // Bind views inside dialog
        val tvDialogPrescNo = view.findViewById<TextView>(R.id.tv_dialog_presc_no)
        val tvDialogDoctorName = view.findViewById<TextView>(R.id.tv_dialog_doctor_name)
        val tvDialogDate = view.findViewById<TextView>(R.id.tv_dialog_date)
        val tvDialogFindings = view.findViewById<TextView>(R.id.tv_dialog_findings)
        val tvDialogAdvice = view.findViewById<TextView>(R.id.tv_dialog_advice)
        val layoutMedicinesList = view.findViewById<LinearLayout>(R.id.layout_medicines_list)
        val btnCloseDialog = view.findViewById<ImageButton>(R.id.btn_close_dialog)
        val btnDialogDone = view.findViewById<MaterialButton>(R.id.btn_dialog_done)

        // Setup fields
        tvDialogPrescNo.text = "PRESCRIPTION #${item.id} (${item.type.uppercase()})"
        tvDialogDoctorName.text = item.doctorName.ifEmpty { "Attending Physician" }
        tvDialogDate.text = "Date: ${item.date}"
        // Null and empty values are both replaced by the placeholder sentence.
        tvDialogFindings.text = if (!item.findingDescription.isNullOrEmpty()) item.findingDescription else "No specific symptoms recorded."
        tvDialogAdvice.text = if (!item.note.isNullOrEmpty()) item.note else "Follow general medical advice and take medication as prescribed."

        // Create dynamic medicine view elements
        layoutMedicinesList.removeAllViews()
        
        // With no medicines, a single grey placeholder text stands in for the rows.
        if (item.medicines.isEmpty()) {
            val tvNoMedicine = TextView(this).apply {
                text = "No specific medicines listed in this digital record."
                setTextColor(resources.getColor(R.color.text_secondary, theme))
                textSize = 13f
            }
            layoutMedicinesList.addView(tvNoMedicine)
        } else {
            for (medicine in item.medicines) {
                // Create styled medicine item container
                val medLayout = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.bg_input)
                    // Converts dp to pixels with the display density. For example, 10 dp at
                    // density 2.0 gives 20 px of padding on each side.
                    val pad = (10 * resources.displayMetrics.density).toInt()
                    setPadding(pad, pad, pad, pad)
                    val lp = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    lp.bottomMargin = (8 * resources.displayMetrics.density).toInt()
                    layoutParams = lp
                }

                val tvMedName = TextView(this).apply {
                    text = "\uD83D\uDC8A ${medicine.medicineName}"
                    textSize = 14f
                    setTextColor(resources.getColor(R.color.text_primary, theme))
                    setTypeface(null, android.graphics.Typeface.BOLD)
                }

                val tvMedDetails = TextView(this).apply {
                    // Only the fields that are present are appended. Dosage "500mg" and duration
                    // "5 days" without a frequency give "Dosage: 500mg  • Duration: 5 days". If
                    // all three are missing, the line is empty but still added.
                    val details = StringBuilder()
                    if (!medicine.dosage.isNullOrEmpty()) details.append("Dosage: ${medicine.dosage}  ")
                    if (!medicine.frequency.isNullOrEmpty()) details.append("\u2022 Frequency: ${medicine.frequency}  ")
                    if (!medicine.duration.isNullOrEmpty()) details.append("\u2022 Duration: ${medicine.duration}")
                    text = details.toString()
                    textSize = 12f
                    setTextColor(resources.getColor(R.color.primary, theme))
                    val topPad = (2 * resources.displayMetrics.density).toInt()
                    setPadding(0, topPad, 0, 0)
                }

                medLayout.addView(tvMedName)
                medLayout.addView(tvMedDetails)

                // The instruction line is added only when the text is present, so a card has
                // either two or three lines.
                if (!medicine.instruction.isNullOrEmpty()) {
                    val tvInst = TextView(this).apply {
                        text = "Note: ${medicine.instruction}"
                        textSize = 11f
                        setTextColor(resources.getColor(R.color.text_secondary, theme))
                        val topPad = (2 * resources.displayMetrics.density).toInt()
                        setPadding(0, topPad, 0, 0)
                    }
                    medLayout.addView(tvInst)
                }

                layoutMedicinesList.addView(medLayout)
            }
        }

        // The close icon and the done button both just dismiss the dialog.
        btnCloseDialog.setOnClickListener { dialog.dismiss() }
        btnDialogDone.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    // Adapter for the prescription list
    class PrescriptionsAdapter(
        private val items: List<PrescriptionItem>,
        private val onItemClick: (PrescriptionItem) -> Unit
    ) : RecyclerView.Adapter<PrescriptionsAdapter.ViewHolder>() {

        /**
         * Looks up the row's views once per inflated row, so binding a recycled holder needs no
         * new findViewById calls.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvPrescNo: TextView = itemView.findViewById(R.id.tv_prescription_no)
            val tvPrescType: TextView = itemView.findViewById(R.id.tv_prescription_type)
            val tvDate: TextView = itemView.findViewById(R.id.tv_prescription_date)
            val tvDoctor: TextView = itemView.findViewById(R.id.tv_doctor)
            val tvFinding: TextView = itemView.findViewById(R.id.tv_finding)
            val tvMedicinesCount: TextView = itemView.findViewById(R.id.tv_medicines_count)
            val btnViewPrescription: View = itemView.findViewById(R.id.btn_view_prescription)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_prescription, parent, false)
            return ViewHolder(view)
        }

        /**
         * Listeners are set again on every bind because holders are recycled. Each lambda captures
         * the item at this position, so a reused row never opens the previous item.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvPrescNo.text = "PRESC#${item.id}"
            holder.tvPrescType.text = item.type.uppercase()
            holder.tvDate.text = item.date
            holder.tvDoctor.text = item.doctorName.ifEmpty { "Hospital Physician" }
            // Missing symptoms switch the label to a generic consultation text instead of showing
            // an empty "Symptoms:" prefix.
            holder.tvFinding.text = if (!item.findingDescription.isNullOrEmpty()) "Symptoms: ${item.findingDescription}" else "Consultation Prescription"
            // The count comes from the list size. An empty list reads "0 Medicines prescribed".
            holder.tvMedicinesCount.text = "${item.medicines.size} Medicines prescribed"

            // Both the button and the whole row open the same details through onItemClick.
            holder.btnViewPrescription.setOnClickListener {
                onItemClick(item)
            }
            
            holder.itemView.setOnClickListener {
                onItemClick(item)
            }
        }

        /**
         * Reads the size of the shared list, so the row count follows loadPrescriptions after each
         * notifyDataSetChanged.
         */
        override fun getItemCount() = items.size
    }
}
