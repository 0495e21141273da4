/*
 * Lists the patient's appointments in a pull-to-refresh RecyclerView and hosts the dialogs that
 * book, reschedule, cancel and pay for them. loadAppointments refills the one appointmentsList
 * instance that the nested adapter reads, then tells the adapter the data changed. fetchMeta, and
 * the book button when no doctors are held yet, fill the doctor, specialist, priority, shift,
 * notice-hour and terms fields that the dialogs read later. The book and reschedule dialogs keep
 * their choices in Ref.ObjectRef boxes shared with listener objects and companion helpers, and
 * date or doctor changes end in loadDoctorSlots. A successful cancel or reschedule reloads the
 * list at once; a finished payment sets a flag that onResume turns into a reload.
 */
package com.melrelin.hospital.ui

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.melrelin.hospital.MelrelinHospitalApp
import com.melrelin.hospital.R
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.api.AppointmentItem
import com.melrelin.hospital.api.AppointmentMetaResponse
import com.melrelin.hospital.api.AppointmentsResponse
import com.melrelin.hospital.api.BaseResponse
import com.melrelin.hospital.api.DoctorItem
import com.melrelin.hospital.api.DoctorShiftItem
import com.melrelin.hospital.api.GlobalShiftItem
import com.melrelin.hospital.api.PriorityItem
import com.melrelin.hospital.api.SpecialistItem
import com.melrelin.hospital.ui.view.LoadingDialog
import com.melrelin.hospital.ui.view.PaymentDialog
import com.melrelin.hospital.ui.view.ReceiptViewer
import com.melrelin.hospital.ui.view.RecordCard
import java.util.ArrayList
import java.util.Calendar
import kotlin.jvm.internal.Ref

class AppointmentsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first loadAppointments call, whose success callback calls
     * notifyDataSetChanged on it.
     */
    private lateinit var adapter: AppointmentsAdapter
    private lateinit var rvAppointments: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView

    /**
     * The adapter is built around this exact instance, so loads clear and refill it in place.
     * Assigning a new list to this field would leave the adapter drawing the old one.
     */
    private val appointmentsList = ArrayList<AppointmentItem>()

    /**
     * Holds no state beyond the list it was given. Each row's action buttons hand the bound item
     * to one of the four lambdas the activity supplies, so all network work stays in the activity.
     */
    class AppointmentsAdapter(
        private val items: List<AppointmentItem>,
        private val onPayClick: (AppointmentItem) -> Unit,
        private val onReceiptClick: (AppointmentItem) -> Unit,
        private val onRescheduleClick: (AppointmentItem) -> Unit,
        private val onCancelClick: (AppointmentItem) -> Unit
    ) : RecyclerView.Adapter<AppointmentsAdapter.ViewHolder>() {

        // The four views typed as nullable are allowed to be missing from item_appointment;
        // binding only touches them through safe calls, so a layout without them still binds.
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvAppointNo: TextView = itemView.findViewById(R.id.tv_appoint_no)
            val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
            val tvDoctor: TextView = itemView.findViewById(R.id.tv_doctor)
            val tvDepartment: TextView = itemView.findViewById(R.id.tv_department)
            val tvPriority: TextView = itemView.findViewById(R.id.tv_priority)
            val tvDate: TextView = itemView.findViewById(R.id.tv_date)
            val tvItemFee: TextView? = itemView.findViewById(R.id.tv_item_fee)
            val tvItemLiveConsult: TextView? = itemView.findViewById(R.id.tv_item_live_consult)
            val tvMessage: TextView = itemView.findViewById(R.id.tv_message)
            val tvRescheduleLockHint: TextView = itemView.findViewById(R.id.tv_reschedule_lock_hint)
            val btnViewReceipt: View = itemView.findViewById(R.id.btn_view_receipt)
            val btnPayNow: View = itemView.findViewById(R.id.btn_pay_now)
            val viewPaySpacer: View? = itemView.findViewById(R.id.view_pay_spacer)
            val layoutBookingActions: View = itemView.findViewById(R.id.layout_booking_actions)
            val btnReschedule: View = itemView.findViewById(R.id.btn_reschedule)
            val btnCancelBooking: View = itemView.findViewById(R.id.btn_cancel_booking)
            val viewBookingActionSpacer: View? = itemView.findViewById(R.id.view_booking_action_spacer)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_appointment, parent, false)
            return ViewHolder(view)
        }

        // Every branch below sets both text and visibility of the views it controls. Recycled rows
        // keep their previous item's state otherwise, so a new branch that only shows a view must
        // also hide it in the other case.
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvAppointNo.text = item.appointmentNo

            // Both spellings count as cancelled, in any letter case. The flag is reused further
            // down to hide the pay, reschedule and cancel actions no matter what the server's
            // permission fields say.
            val isCancelled = item.status.equals("cancel", ignoreCase = true) || item.status.equals("cancelled", ignoreCase = true)
            if (isCancelled) {
                holder.tvStatus.text = "Cancelled"
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.danger))
                holder.tvStatus.setBackgroundResource(R.drawable.bg_badge)
                holder.tvStatus.backgroundTintList = ContextCompat.getColorStateList(holder.itemView.context, R.color.danger_light)
            } else if (item.status.equals("approved", ignoreCase = true)) {
                holder.tvStatus.text = "Approved"
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.success))
                holder.tvStatus.setBackgroundResource(R.drawable.bg_badge)
                holder.tvStatus.backgroundTintList = ContextCompat.getColorStateList(holder.itemView.context, R.color.success_light)
            } else {
                holder.tvStatus.text = item.status.replaceFirstChar { it.uppercase() }
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.warning))
                holder.tvStatus.setBackgroundResource(R.drawable.bg_badge)
                holder.tvStatus.backgroundTintList = ContextCompat.getColorStateList(holder.itemView.context, R.color.warning_light)
            }

            // Strips a leading "Dr" or "Dr." only when whitespace follows, ignoring case: "dr.
            // Name" becomes "Name", while a name that merely starts with the letters "Dr" is kept
            // whole. The same pattern is repeated in showCancelDialog, showRescheduleDialog and
            // the book dialog's cleanName.
            val cleanDoctor = item.doctorName.replace(Regex("^Dr\\.?\\s+", RegexOption.IGNORE_CASE), "").trim()
            holder.tvDoctor.text = cleanDoctor.ifEmpty { "Clinician not assigned" }
            holder.tvDepartment.text = item.departmentName
            holder.tvDepartment.visibility = if (item.departmentName.isBlank()) View.GONE else View.VISIBLE
            holder.tvPriority.text = item.priority
            holder.tvDate.text = RecordCard.date(item.date)
            holder.tvMessage.text = item.message ?: ""
            holder.tvMessage.visibility = if (item.message.isNullOrBlank()) View.GONE else View.VISIBLE

            // The item's own symbol wins when it is non-null, even if empty. Only a null item
            // symbol falls back to the session symbol, and only an empty session symbol falls back
            // further to "Rs".
            val currency =
                item.currencySymbol ?: MelrelinHospitalApp.instance.sessionManager.getCurrencySymbol().ifEmpty { "Rs" }
            // Takes amount when it is above zero, otherwise paidAmount when above zero, otherwise
            // 0.0. For amount 0.0 and paidAmount 500.0 with currency "Rs" the row reads "Fee Rs
            // 500.00"; null or non-positive values on both hide the line.
            val fee =
                item.amount?.takeIf { it > 0 }
                    ?: item.paidAmount?.takeIf { it > 0 }
                    ?: 0.0
            holder.tvItemFee?.text = if (fee > 0) {
                "Fee $currency ${String.format("%.2f", fee)}"
            } else {
                ""
            }
            holder.tvItemFee?.visibility = if (fee > 0) View.VISIBLE else View.GONE
            // Only the exact word "yes", in any case, shows the live-consult marker; null or any
            // other value hides it.
            holder.tvItemLiveConsult?.visibility = if (item.liveConsult.equals("yes", ignoreCase = true)) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // A non-null canPayOnline from the server decides alone. When it is null the button is
            // offered only for an item whose isPaid is not true and whose status is "pending":
            // isPaid null with status "Pending" shows it, isPaid true hides it. A cancelled row
            // hides it in either case.
            val showPay = item.canPayOnline ?: (item.isPaid != true && item.status.equals("pending", ignoreCase = true))
            holder.btnPayNow.visibility = if (showPay && !isCancelled) View.VISIBLE else View.GONE
            // The spacer copies the button's visibility so no gap is left beside a hidden pay
            // button.
            holder.viewPaySpacer?.visibility = holder.btnPayNow.visibility

            // Both permissions must be exactly true; a null flag from the server hides the action
            // the same way false does.
            val showReschedule = item.canReschedule == true && !isCancelled
            val showCancel = item.canDelete == true && !isCancelled
            holder.btnReschedule.visibility = if (showReschedule) View.VISIBLE else View.GONE
            holder.btnCancelBooking.visibility = if (showCancel) View.VISIBLE else View.GONE
            // The spacer only appears between two visible buttons, and the whole action row
            // collapses when neither button is shown.
            holder.viewBookingActionSpacer?.visibility = if (showReschedule && showCancel) View.VISIBLE else View.GONE
            holder.layoutBookingActions.visibility =
                if (showReschedule || showCancel) View.VISIBLE else View.GONE

            // The lock hint replaces the reschedule button: it is shown only when that button is
            // hidden and the server supplied a non-empty message.
            val lockMsg = item.rescheduleLockedMessage
            if (!showReschedule && !lockMsg.isNullOrEmpty()) {
                holder.tvRescheduleLockHint.visibility = View.VISIBLE
                holder.tvRescheduleLockHint.text = lockMsg
            } else {
                holder.tvRescheduleLockHint.visibility = View.GONE
            }

            holder.btnPayNow.setOnClickListener { onPayClick(item) }
            // Receipt visibility depends only on the "billing" feature switch, not on status or
            // payment, so cancelled and unpaid rows show it too when billing is on.
            holder.btnViewReceipt.visibility = if (MelrelinHospitalApp.instance.isFeatureEnabled("billing")) {
                View.VISIBLE
            } else {
                View.GONE
            }
            holder.btnViewReceipt.setOnClickListener { onReceiptClick(item) }
            holder.btnReschedule.setOnClickListener { onRescheduleClick(item) }
            holder.btnCancelBooking.setOnClickListener { onCancelClick(item) }
        }

        override fun getItemCount() = items.size
    }

    /**
     * These lists and the notice hours stay at their defaults until a metadata reply with status
     * "success" arrives. They are internal because the companion helpers read them through the
     * activity argument, for example globalShiftsList in updateShiftSpinner and specialistsList in
     * submitBooking.
     */
    internal var doctorsList: List<DoctorItem> = emptyList()
    internal var specialistsList: List<SpecialistItem> = emptyList()
    internal var prioritiesList: List<PriorityItem> = emptyList()
    internal var globalShiftsList: List<GlobalShiftItem> = emptyList()
    /**
     * Used when the server omits the value, and overridden per item in the reschedule dialog when
     * the item carries its own hours.
     */
    internal var rescheduleNoticeHours = 3
    internal var bookingTerms: List<String>? = null
    /**
     * Set by the payment dialog's completion callback and consumed once in onResume, so the list
     * reload waits until this screen is back in front.
     */
    private var refreshAfterCheckout = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointments)

        // Back header button
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        // Initialize views
        swipeRefresh = findViewById(R.id.swipe_refresh)
        rvAppointments = findViewById(R.id.recycler_appointments)
        tvEmpty = findViewById(R.id.tv_empty)

        // The adapter receives appointmentsList itself; the callbacks capture this activity for
        // dialogs, toasts and later reloads.
        adapter = AppointmentsAdapter(
            items = appointmentsList,
            onPayClick = { item ->
                PaymentDialog.showPaymentDialog(this, item.id, item.doctorName) {
                    refreshAfterCheckout = true
                }
            },
            onReceiptClick = { item ->
                ReceiptViewer.showReceipt(this, "appointment", item.id)
            },
            onRescheduleClick = { item ->
                showRescheduleDialog(item)
            },
            onCancelClick = { item ->
                showCancelDialog(item)
            }
        )

        // Setup RecyclerView list on layout manager
        rvAppointments.layoutManager = LinearLayoutManager(this)
        rvAppointments.adapter = adapter

        // Setup pull-to-refresh swipe layout
        swipeRefresh.setOnRefreshListener {
            // loadAppointments sets isRefreshing itself and clears it in both callbacks, so the
            // spinner stops on success and on error.
            loadAppointments()
        }

        // Booking Dialog Trigger Button
        findViewById<Button>(R.id.btn_open_book).setOnClickListener {
            // An empty doctorsList means no successful metadata reply with doctors has been stored
            // yet, so the button fetches it behind a loading dialog and opens the booking dialog
            // only after storing it. If the server keeps returning no doctors, every tap fetches
            // again.
            if (doctorsList.isEmpty()) {
                val loadingDialog = LoadingDialog(this).apply { show("Loading doctors & schedule...") }
                ApiClient.getAppointmentMeta(
                    this,
                    object : ApiClient.ApiCallback<AppointmentMetaResponse> {
                        override fun onSuccess(result: AppointmentMetaResponse) {
                            loadingDialog.dismiss()
                            // Only the exact string "success" stores the metadata and opens the
                            // dialog; any other status shows the server's message instead.
                            if (result.status == "success") {
                                doctorsList = result.doctors
                                specialistsList = result.specialists
                                prioritiesList = result.priorities
                                globalShiftsList = result.globalShifts ?: emptyList()
                                // A missing notice-hours value resets the field to 3 rather than
                                // keeping an earlier value.
                                rescheduleNoticeHours = result.rescheduleNoticeHours ?: 3
                                bookingTerms = result.terms
                                showBookDialog()
                            } else {
                                android.widget.Toast.makeText(
                                    this@AppointmentsActivity,
                                    result.message,
                                    android.widget.Toast.LENGTH_LONG,
                                ).show()
                            }
                        }

                        override fun onError(error: String) {
                            loadingDialog.dismiss()
                            android.widget.Toast.makeText(
                                this@AppointmentsActivity,
                                error,
                                android.widget.Toast.LENGTH_LONG,
                            ).show()
                        }
                    },
                )
            } else {
                showBookDialog()
            }
        }

        // Load appointment list
        loadAppointments()

        // Fetch appointments meta metadata silently in background
        fetchMeta()
    }

    /**
     * The flag is cleared before reloading, so each finished payment causes exactly one reload
     * even if the activity resumes again later.
     */
    override fun onResume() {
        super.onResume()
        if (refreshAfterCheckout) {
            refreshAfterCheckout = false
            loadAppointments()
        }
    }

    /**
     * Shows the refresh spinner, replaces the list contents on success, and keeps the old rows on
     * failure. Called from onCreate, pull-to-refresh, onResume after payment, and after a
     * successful cancel, reschedule or booking path.
     */
    internal fun loadAppointments() {
        swipeRefresh.isRefreshing = true
        ApiClient.getAppointments(this, object : ApiClient.ApiCallback<AppointmentsResponse> {
            override fun onSuccess(result: AppointmentsResponse) {
                swipeRefresh.isRefreshing = false
                // Cleared before the status check, so a non-success reply or an empty data list
                // leaves no rows and shows the empty label.
                appointmentsList.clear()
                if (result.status == "success" && result.data.isNotEmpty()) {
                    appointmentsList.addAll(result.data)
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
                adapter.notifyDataSetChanged()
            }

            override fun onError(error: String) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@AppointmentsActivity, "Failed: $error", Toast.LENGTH_SHORT).show()
                // On failure the rows from the last good load stay on screen; the empty label
                // appears only if nothing had been loaded.
                if (appointmentsList.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Stores the same fields as the book button's own fetch. It is started from onCreate, so if it
     * succeeds before the first tap, the button opens the booking dialog without waiting.
     */
    private fun fetchMeta() {
        ApiClient.getAppointmentMeta(this, object : ApiClient.ApiCallback<AppointmentMetaResponse> {
            override fun onSuccess(result: AppointmentMetaResponse) {
                if (result.status == "success") {
                    doctorsList = result.doctors
                    specialistsList = result.specialists
                    prioritiesList = result.priorities
                    globalShiftsList = result.globalShifts ?: emptyList()
                    rescheduleNoticeHours = result.rescheduleNoticeHours ?: 3
                    bookingTerms = result.terms
                }
            }
            override fun onError(error: String) {
                // Background call, errors are ignored
            }
        })
    }

    /**
     * Asks for confirmation first; only the positive button sends the delete. A "success" reply
     * reloads the list so the row shows its new state, any other reply shows the server message or
     * a fixed fallback, and the list is left untouched.
     */
    private fun showCancelDialog(item: AppointmentItem) {
        val cleanDoctor = item.doctorName.replace(Regex("^Dr\\.?\\s+", RegexOption.IGNORE_CASE), "").trim()
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Cancel Appointment")
            .setMessage("Are you sure you want to cancel booking ${item.appointmentNo} with $cleanDoctor?\n\nOnce cancelled, this time slot will be released.")
            .setPositiveButton("Cancel Booking") { _, _ ->
                ApiClient.deleteAppointment(item.id, object : ApiClient.ApiCallback<BaseResponse> {
                    override fun onSuccess(result: BaseResponse) {
                        if (result.status == "success") {
                            Toast.makeText(this@AppointmentsActivity, "Appointment booking cancelled successfully", Toast.LENGTH_SHORT).show()
                            loadAppointments()
                        } else {
                            Toast.makeText(this@AppointmentsActivity, result.message ?: "Failed to cancel appointment", Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onError(error: String) {
                        Toast.makeText(this@AppointmentsActivity, "Error: $error", Toast.LENGTH_SHORT).show()
                    }
                })
            }
            .setNegativeButton("Keep Booking", null)
            .show()
    }

    /**
     * Builds a one-off dialog for moving an existing booking to a new date and slot with the same
     * doctor. The picked date and slot live in two Ref boxes that the date listener, chip
     * listener, loadDoctorSlots and the submit button all share.
     */
    private fun showRescheduleDialog(item: AppointmentItem) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_reschedule_appointment, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this).setView(dialogView).create()

        // Views binding
        val tvRescheduleCurrentInfo = dialogView.findViewById<TextView>(R.id.tv_reschedule_current_info)
        val tvRescheduleDoctorName = dialogView.findViewById<TextView>(R.id.tv_reschedule_doctor_name)
        val etRescheduleDate = dialogView.findViewById<EditText>(R.id.et_reschedule_date)
        val progressRescheduleSlots = dialogView.findViewById<ProgressBar>(R.id.progress_reschedule_slots)
        val tvRescheduleSlots = dialogView.findViewById<TextView>(R.id.tv_reschedule_no_slots)
        val chipGroupReschedule = dialogView.findViewById<com.google.android.material.chip.ChipGroup>(R.id.chip_group_reschedule_slots)
        val tvRescheduleRule = dialogView.findViewById<TextView>(R.id.tv_reschedule_rule_text)
        val progressRescheduleSubmit = dialogView.findViewById<ProgressBar>(R.id.reschedule_progress)
        val btnCancelReschedule = dialogView.findViewById<Button>(R.id.btn_cancel_reschedule)
        val btnSubmitReschedule = dialogView.findViewById<Button>(R.id.btn_submit_reschedule)

        // Populate labels
        val cleanDoctor = item.doctorName.replace(Regex("^Dr\\.?\\s+", RegexOption.IGNORE_CASE), "").trim()
        tvRescheduleCurrentInfo.text = "Current Schedule: ${item.date}"
        tvRescheduleDoctorName.text = "Doctor: $cleanDoctor"
        // The item's own notice hours take priority over the activity value; with the item value
        // null and the metadata value 3, the rule reads "3 hours".
        val hours = item.rescheduleNoticeHours ?: rescheduleNoticeHours
        tvRescheduleRule.text = "• Rescheduling is allowed up to $hours hours prior to appointment.\n" +
            "• Within $hours hours, reschedule is locked and can only be performed by hospital admin on patient request."

        // Ref boxes let the listener object and the lambdas below write the same mutable value
        // that the submit handler later reads.
        val rescheduleDate = Ref.ObjectRef<String?>()
        val rescheduleSlot = Ref.ObjectRef<String?>()

        // Resolve the associated doctor ID, matching by name when the item has none. No match
        // gives 0, for which no slots load, so the booking never moves to another doctor.
        val associatedDoctorId = if ((item.doctorId ?: 0) <= 0) {
            // Uses the first doctor, in list order, whose name contains the cleaned name, ignoring
            // case. An empty cleaned name skips the search entirely.
            doctorsList.find { cleanDoctor.isNotEmpty() && it.name.contains(cleanDoctor, ignoreCase = true) }?.id ?: 0
        } else {
            item.doctorId!!
        }

        // Chip state changes capture
        chipGroupReschedule.setOnCheckedStateChangeListener { group: com.google.android.material.chip.ChipGroup, checkedIds: List<Int> ->
            if (checkedIds.isEmpty()) {
                rescheduleSlot.element = null
            } else {
                val selectedChip = group.findViewById<com.google.android.material.chip.Chip>(checkedIds[0])
                rescheduleSlot.element = selectedChip?.tag as? String
            }
        }

        // Date picker trigger
        val calendar = Calendar.getInstance()
        // The same Calendar instance is passed for every tap, along with both Ref boxes and the
        // doctor id resolved above.
        etRescheduleDate.setOnClickListener(RescheduleDateClickListener(this, calendar, rescheduleDate, etRescheduleDate, associatedDoctorId, progressRescheduleSlots, tvRescheduleSlots, chipGroupReschedule, rescheduleSlot))

        // Panel actions
        btnCancelReschedule.setOnClickListener { dialog.dismiss() }

        btnSubmitReschedule.setOnClickListener {
            // The date is checked before the slot; both must be non-empty before any request is
            // sent.
            if (rescheduleDate.element.isNullOrEmpty()) {
                Toast.makeText(this, "Please select a new date", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (rescheduleSlot.element.isNullOrEmpty()) {
                Toast.makeText(this, "Please select an available time slot", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button stays disabled while the request is in flight, which stops a second tap
            // from sending a duplicate reschedule. Both callbacks re-enable it.
            progressRescheduleSubmit.visibility = View.VISIBLE
            btnSubmitReschedule.isEnabled = false

            // The non-null assertions hold because both values were just checked to be non-empty.
            ApiClient.rescheduleAppointment(item.id, rescheduleDate.element!!, rescheduleSlot.element!!, associatedDoctorId, object : ApiClient.ApiCallback<BaseResponse> {
                override fun onSuccess(result: BaseResponse) {
                    progressRescheduleSubmit.visibility = View.GONE
                    btnSubmitReschedule.isEnabled = true
                    if (result.status == "success") {
                        Toast.makeText(this@AppointmentsActivity, "Appointment rescheduled successfully!", Toast.LENGTH_SHORT).show()
                        // The dialog closes only on success; a rejected or failed request leaves
                        // the dialog with its chosen date and slot so the user can retry.
                        dialog.dismiss()
                        loadAppointments()
                    } else {
                        Toast.makeText(this@AppointmentsActivity, result.message ?: "Failed to reschedule appointment", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onError(error: String) {
                    progressRescheduleSubmit.visibility = View.GONE
                    btnSubmitReschedule.isEnabled = true
                    Toast.makeText(this@AppointmentsActivity, "Error: $error", Toast.LENGTH_SHORT).show()
                }
            })
        }

        dialog.show()
    }

    /**
     * Chips are removed and the held slot is reset before any request, so a slot picked for an
     * earlier date, doctor or shift can never be submitted. A doctor id of zero or less never
     * reaches the network, and a reply still to come for an earlier choice is then dropped.
     */
    private fun loadDoctorSlots(
        doctorId: Int,
        date: String,
        globalShiftId: Int? = null,
        progressBar: ProgressBar,
        tvNoSlots: TextView,
        chipGroup: com.google.android.material.chip.ChipGroup,
        onFeesUpdated: ((Double, String) -> Unit)? = null,
        onResetSlot: () -> Unit
    ) {
        // The early return also clears the chip group's tag, which the request path below leaves
        // unchanged.
        if (doctorId <= 0) {
            tvNoSlots.visibility = View.VISIBLE
            tvNoSlots.text = "Please select a doctor"
            progressBar.visibility = View.GONE
            chipGroup.removeAllViews()
            chipGroup.tag = null
            onResetSlot()
            return
        }

        progressBar.visibility = View.VISIBLE
        tvNoSlots.visibility = View.GONE
        chipGroup.removeAllViews()
        onResetSlot()
        
        // The callback object gets the same progress bar, label and chip group to fill in.
        // onFeesUpdated may be null, as it is for rescheduling, where no fee view exists.
        ApiClient.getDoctorSlots(doctorId, date, globalShiftId, DoctorSlotsCallback(progressBar, tvNoSlots, onFeesUpdated, this, chipGroup))
    }

    /**
     * Builds the booking dialog: binds its views, creates the Ref boxes for slot, date, shift and
     * live-consult choice, installs the spinner, chip, date and submit listeners, then fills the
     * doctor spinner and loads slots for the first doctor before showing.
     */
    internal fun showBookDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_book_appointment, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // Views binding
        val spinnerSpecialist = dialogView.findViewById<Spinner>(R.id.spinner_specialist)
        val spinnerDoctor = dialogView.findViewById<Spinner>(R.id.spinner_doctor)
        val spinnerShift = dialogView.findViewById<Spinner>(R.id.spinner_shift)
        val spinnerLiveConsult = dialogView.findViewById<Spinner>(R.id.spinner_live_consult)
        val tvDocName = dialogView.findViewById<TextView>(R.id.tv_book_doc_name)
        val tvDocDept = dialogView.findViewById<TextView>(R.id.tv_book_doc_dept)
        val tvDocFee = dialogView.findViewById<TextView>(R.id.tv_book_doc_fee)
        val etDate = dialogView.findViewById<EditText>(R.id.et_date)
        val progressSlots = dialogView.findViewById<ProgressBar>(R.id.progress_slots)
        val tvNoSlots = dialogView.findViewById<TextView>(R.id.tv_no_slots)
        val chipGroupSlots = dialogView.findViewById<com.google.android.material.chip.ChipGroup>(R.id.chip_group_slots)
        val spinnerPriority = dialogView.findViewById<Spinner>(R.id.spinner_priority)
        val etMessage = dialogView.findViewById<EditText>(R.id.et_message)
        val tvTermsContent = dialogView.findViewById<TextView>(R.id.tv_terms_content)
        val btnCancelBook = dialogView.findViewById<Button>(R.id.btn_cancel_book)
        val btnSubmitBook = dialogView.findViewById<Button>(R.id.btn_submit_book)
        val progressBook = dialogView.findViewById<ProgressBar>(R.id.book_progress)

        // Default state
        val calendar = Calendar.getInstance()
        // Locale.US keeps the "yyyy-MM-dd" digits and separators fixed whatever the device
        // language.
        val defaultFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val selectedSlot = Ref.ObjectRef<String?>()
        // Today's date is preselected, which lets the slot load at the end of this method run
        // before the user opens the date picker.
        val selectedDate = Ref.ObjectRef<String?>().apply { element = defaultFormat.format(calendar.time) }
        val selectedShiftId = Ref.ObjectRef<Int?>()
        // "no" matches the spinner's first option, which is selected by default, so the box and
        // spinner agree before any selection event.
        val selectedLiveConsult = Ref.ObjectRef<String>().apply { element = "no" }

        // Holds a copy of doctorsList; updateDoctorSpinner replaces the boxed list, and spinner
        // positions index into whatever list the box holds at that moment.
        val currentDoctorsList = Ref.ObjectRef<List<DoctorItem>>().apply { element = doctorsList.toMutableList() }
        // A single list shared by reference with the listeners; updateShiftSpinner clears and
        // refills it rather than replacing it, so every holder sees the new shifts.
        val currentShiftsList = ArrayList<DoctorShiftItem>()
        // Unlike the list rows, there is no "Rs" fallback here, so an empty session symbol prints
        // fees with no symbol.
        val currency = MelrelinHospitalApp.instance.sessionManager.getCurrencySymbol()

        etDate.setText(selectedDate.element)
        val terms = bookingTerms
        // Server terms are joined as bullets: ["A", "B"] becomes "• A\n• B". Null or empty terms
        // fall back to built-in text that quotes rescheduleNoticeHours.
        tvTermsContent.text = if (!terms.isNullOrEmpty()) {
            terms.joinToString(prefix = "• ", separator = "\n• ")
        } else {
            val hours = rescheduleNoticeHours
            "• Pending appointments can be cancelled before confirmation.\n" +
                "• Confirmed and approved appointments cannot be deleted or cancelled by patient.\n" +
                "• Appointments can be rescheduled up to $hours hours prior to scheduled time.\n" +
                "• Within $hours hours, rescheduling is restricted and can only be performed by hospital admin on patient request."
        }

        // Live consult Yes/No choice
        val liveConsultOptions = listOf("No — In-Person Hospital Visit", "Yes — Live Video Conference")
        spinnerLiveConsult.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, liveConsultOptions)
        spinnerLiveConsult.onItemSelectedListener = LiveConsultSelectionListener(selectedLiveConsult)

        // Utility to clean names of "Dr." prefixes
        fun cleanName(name: String): String {
            return name.replace(Regex("^Dr\\.?\\s+", RegexOption.IGNORE_CASE), "").trim()
        }

        // Specialist Spinner listener setup
        val specList = mutableListOf("All Specialists / Departments")
        specList.addAll(specialistsList.map { it.name })
        spinnerSpecialist.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, specList)

        spinnerSpecialist.onItemSelectedListener = SpecialistSelectionListener(
            this, currentDoctorsList, spinnerDoctor, ::cleanName, tvDocName, tvDocDept, tvDocFee, currency,
            currentShiftsList, spinnerShift, selectedShiftId, selectedDate, progressSlots, tvNoSlots, chipGroupSlots, selectedSlot
        )

        // Doctor Spinner detail listener
        spinnerDoctor.onItemSelectedListener = DoctorSelectionListener(
            currentDoctorsList, ::cleanName, tvDocName, tvDocDept, tvDocFee, currency, currentShiftsList, this,
            spinnerShift, selectedShiftId, spinnerDoctor, selectedDate, progressSlots, tvNoSlots, chipGroupSlots, selectedSlot
        )

        // Shift Spinner interaction: Reload slots
        spinnerShift.onItemSelectedListener = ShiftSelectionListener(
            currentShiftsList, selectedShiftId, currentDoctorsList, spinnerDoctor, selectedDate, this,
            progressSlots, tvNoSlots, chipGroupSlots, tvDocFee, selectedSlot
        )

        // Chip selected states isolation
        chipGroupSlots.setOnCheckedStateChangeListener { group, checkedIds ->
            if (checkedIds.isEmpty()) {
                selectedSlot.element = null
            } else {
                val selectedChip = group.findViewById<com.google.android.material.chip.Chip>(checkedIds[0])
                selectedSlot.element = selectedChip?.tag as? String
            }
        }

        // The fixed names are shown only when no priorities were loaded; in that case
        // submitBooking sends "1" whichever name is picked.
        val priorityNamesList = if (prioritiesList.isNotEmpty()) prioritiesList.map { it.name } else listOf("Normal", "Urgent", "Very Urgent")
        spinnerPriority.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, priorityNamesList)

        // Interaction events
        val dateCalendar = Calendar.getInstance()
        etDate.setOnClickListener(BookingDateClickListener(
            this, dateCalendar, selectedDate, etDate, selectedShiftId, spinnerDoctor, currentDoctorsList,
            progressSlots, tvNoSlots, chipGroupSlots, tvDocFee, selectedSlot
        ))

        // Initial doctor spinner configuration
        updateDoctorSpinner(
            currentDoctorsList, this, spinnerDoctor, ::cleanName, tvDocName, tvDocDept, tvDocFee, currency,
            currentShiftsList, spinnerShift, selectedShiftId, doctorsList
        )
        // Loads slots for the doctor at the spinner's current position and today's date. With no
        // doctors, the bounds check inside skips the request.
        triggerSlotReload(
            currentDoctorsList, spinnerDoctor, selectedDate, this, selectedShiftId,
            progressSlots, tvNoSlots, chipGroupSlots, tvDocFee, selectedSlot
        )

        // Closing the dialog drops all of its Ref state; reopening builds everything again from
        // the activity fields.
        btnCancelBook.setOnClickListener { dialog.dismiss() }

        btnSubmitBook.setOnClickListener(BookingSubmitClickListener(
            currentDoctorsList, spinnerSpecialist, this, selectedDate, selectedShiftId, spinnerDoctor, spinnerPriority,
            etMessage, progressBook, btnSubmitBook, selectedSlot, selectedLiveConsult, dialog
        ))

        dialog.show()
    }

    // The booking and rescheduling classes in ui/ call these with the dialog's views and the
    // Ref boxes that hold its state, so every holder sees the same values.
    companion object {
        // Utility to populate clinician details card
        fun updateDoctorCard(
            cleanName: (String) -> String,
            tvDocName: TextView,
            tvDocDept: TextView,
            tvDocFee: TextView,
            currency: String,
            doctor: DoctorItem?
        ) {
            // A null doctor gives placeholder text in all three views. The duration falls back to
            // 20 when null or not positive, and the specialization falls back to "General
            // Medicine" when null or empty. A doctor with fees 750.0 and currency "Rs" shows "Fee:
            // Rs750.00", with no space between symbol and amount.
            if (doctor != null) {
                tvDocName.text = "Dr. ${cleanName(doctor.name)}"
                val specialization = doctor.specialization?.ifEmpty { "General Medicine" } ?: "General Medicine"
                val duration = if ((doctor.duration ?: 0) > 0) doctor.duration!! else 20
                tvDocDept.text = "Dept: $specialization • Duration: $duration mins"
                val fee = doctor.fees ?: 0.0
                if (fee > 0) {
                    tvDocFee.text = "Fee: $currency${String.format("%.2f", fee)}"
                } else {
                    tvDocFee.text = "Fee: Standard Consultation"
                }
            } else {
                tvDocName.text = "Select a Doctor"
                tvDocDept.text = "Select department and doctor"
                tvDocFee.text = "Fee: N/A"
            }
        }

        // Shift updating utility trigger
        fun updateShiftSpinner(
            currentShiftsList: MutableList<DoctorShiftItem>,
            activity: AppointmentsActivity,
            spinnerShift: Spinner,
            selectedShiftId: Ref.ObjectRef<Int?>,
            doctor: DoctorItem?
        ) {
            // The list is cleared in place so holders of the same list see the change. The
            // doctor's own shifts come first; without them the global shifts are used with the
            // global id as both ids; without those, two fixed entries "Morning" and "Evening" with
            // ids "1" and "2" are used.
            currentShiftsList.clear()
            val doctorShifts = doctor?.shifts
            if (!doctorShifts.isNullOrEmpty()) {
                currentShiftsList.addAll(doctorShifts)
            } else {
                if (activity.globalShiftsList.isNotEmpty()) {
                    currentShiftsList.addAll(activity.globalShiftsList.map { DoctorShiftItem(id = it.id, globalShiftId = it.id, name = it.name) })
                } else {
                    currentShiftsList.add(DoctorShiftItem(id = "1", globalShiftId = "1", name = "Morning"))
                    currentShiftsList.add(DoctorShiftItem(id = "2", globalShiftId = "2", name = "Evening"))
                }
            }
            spinnerShift.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, currentShiftsList.map { it.name })
            // Takes the first shift's globalShiftId as a number, so "7" gives 7, while a null,
            // empty or non-numeric id, or an empty list, gives 1. The box therefore never stays
            // null after this runs.
            selectedShiftId.element = currentShiftsList.firstOrNull()?.globalShiftId?.toIntOrNull() ?: 1
        }

        // Rebuilds the doctor spinner from the given list
        fun updateDoctorSpinner(
            currentDoctorsList: Ref.ObjectRef<List<DoctorItem>>,
            activity: AppointmentsActivity,
            spinnerDoctor: Spinner,
            cleanName: (String) -> String,
            tvDocName: TextView,
            tvDocDept: TextView,
            tvDocFee: TextView,
            currency: String,
            currentShiftsList: MutableList<DoctorShiftItem>,
            spinnerShift: Spinner,
            selectedShiftId: Ref.ObjectRef<Int?>,
            doctors: List<DoctorItem>
        ) {
            // An empty input still leaves an empty list in the box while the spinner shows one
            // placeholder row. Position 0 is then outside the list, so triggerSlotReload and
            // submitBooking reject it through their bounds checks.
            currentDoctorsList.element = doctors.toMutableList()
            val doctorNames = if (currentDoctorsList.element.isNotEmpty()) {
                // Each entry is the cleaned name plus the specialization in brackets when present,
                // e.g. "Name (Cardiology)", in the same order as the boxed list so positions
                // match.
                currentDoctorsList.element.map { "${cleanName(it.name)}${if (!it.specialization.isNullOrEmpty()) " (${it.specialization})" else ""}" }
            } else {
                listOf("No Doctor Available")
            }

            spinnerDoctor.adapter = android.widget.ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, doctorNames)

            // Update selection state of the first doctor in list
            val firstDoc = currentDoctorsList.element.firstOrNull()
            // Populate shifts spinner based on shifts associated with doctor
            updateShiftSpinner(currentShiftsList, activity, spinnerShift, selectedShiftId, firstDoc)
            // The card and shifts reflect the first doctor, which is the row a newly set adapter
            // shows.
            updateDoctorCard(cleanName, tvDocName, tvDocDept, tvDocFee, currency, firstDoc)
        }

        // Fired whenever date or doctor selection triggers a slot update
        fun triggerSlotReload(
            currentDoctorsList: Ref.ObjectRef<List<DoctorItem>>,
            spinnerDoctor: Spinner,
            selectedDate: Ref.ObjectRef<String?>,
            activity: AppointmentsActivity,
            selectedShiftId: Ref.ObjectRef<Int?>,
            progressSlots: ProgressBar,
            tvNoSlots: TextView,
            chipGroupSlots: com.google.android.material.chip.ChipGroup,
            tvDocFee: TextView,
            selectedSlot: Ref.ObjectRef<String?>
        ) {
            // Both the list size and the spinner position are checked, because the spinner can
            // show a placeholder row or have no selection while the list is empty. A null or empty
            // date also skips the load.
            if (currentDoctorsList.element.isNotEmpty() && spinnerDoctor.selectedItemPosition >= 0 && spinnerDoctor.selectedItemPosition < currentDoctorsList.element.size) {
                val selectedDoc = currentDoctorsList.element[spinnerDoctor.selectedItemPosition]
                val docId = selectedDoc.id
                val dateStr = selectedDate.element
                if (!dateStr.isNullOrEmpty()) {
                    // A fee reported by the slot reply overwrites the card's fee line, e.g. 500.0
                    // with "Rs" gives "Fee: Rs500.00". onResetSlot clears the held slot before the
                    // new chips arrive.
                    activity.loadDoctorSlots(docId, dateStr, selectedShiftId.element, progressSlots, tvNoSlots, chipGroupSlots, onFeesUpdated = { fee, currSym ->
                        tvDocFee.text = "Fee: $currSym${String.format("%.2f", fee)}"
                    }, onResetSlot = {
                        selectedSlot.element = null
                    })
                }
            }
        }

        // The book dialog's date field
        fun pickBookingDate(
            activity: AppointmentsActivity,
            dateCalendar: Calendar,
            selectedDate: Ref.ObjectRef<String?>,
            etDate: EditText,
            selectedShiftId: Ref.ObjectRef<Int?>,
            spinnerDoctor: Spinner,
            currentDoctorsList: Ref.ObjectRef<List<DoctorItem>>,
            progressSlots: ProgressBar,
            tvNoSlots: TextView,
            chipGroupSlots: com.google.android.material.chip.ChipGroup,
            tvDocFee: TextView,
            selectedSlot: Ref.ObjectRef<String?>,
            view: View
        ) {
            // The picker opens on the calendar's last stored date. Month values pass straight
            // through because DatePickerDialog and Calendar both count months from 0.
            val datePicker = DatePickerDialog(
                activity,
                { _, year, month, dayOfMonth ->
                    dateCalendar.set(Calendar.YEAR, year)
                    dateCalendar.set(Calendar.MONTH, month)
                    dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                    val formatStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                    // The formatted date goes into both the Ref box and the field, then slots
                    // reload for the currently selected doctor and shift.
                    selectedDate.element = formatStr.format(dateCalendar.time)
                    etDate.setText(selectedDate.element)

                    triggerSlotReload(currentDoctorsList, spinnerDoctor, selectedDate, activity, selectedShiftId, progressSlots, tvNoSlots, chipGroupSlots, tvDocFee, selectedSlot)
                },
                dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH),
                dateCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // Cannot book past dates
            datePicker.datePicker.minDate = System.currentTimeMillis()
            datePicker.show()
        }

        // The book dialog's submit button
        fun submitBooking(
            currentDoctorsList: Ref.ObjectRef<List<DoctorItem>>,
            spinnerSpecialist: Spinner,
            activity: AppointmentsActivity,
            selectedDate: Ref.ObjectRef<String?>,
            selectedShiftId: Ref.ObjectRef<Int?>,
            spinnerDoctor: Spinner,
            spinnerPriority: Spinner,
            etMessage: EditText,
            progressBook: ProgressBar,
            btnSubmitBook: Button,
            selectedSlot: Ref.ObjectRef<String?>,
            selectedLiveConsult: Ref.ObjectRef<String>,
            dialog: androidx.appcompat.app.AlertDialog,
            view: View
        ) {
            // Checks run in order doctor, date, slot, and the first failure shows its message and
            // stops; nothing is sent and the button stays enabled.
            if (currentDoctorsList.element.isEmpty() || spinnerDoctor.selectedItemPosition < 0 || spinnerDoctor.selectedItemPosition >= currentDoctorsList.element.size) {
                Toast.makeText(activity, "Please select a doctor", Toast.LENGTH_SHORT).show()
                return
            }
            if (selectedDate.element.isNullOrEmpty()) {
                Toast.makeText(activity, "Please select an appointment date", Toast.LENGTH_SHORT).show()
                return
            }
            if (selectedSlot.element.isNullOrEmpty()) {
                Toast.makeText(activity, "Please select an available time slot", Toast.LENGTH_SHORT).show()
                return
            }

            val selectedDoc = currentDoctorsList.element[spinnerDoctor.selectedItemPosition]
            val docId = selectedDoc.id
            // Spinner position p above 0 sends specialistsList[p - 1].id, so position 2 sends the
            // second specialist's id. "All", or a position past the list, falls back to the
            // doctor's own specialist, and a null or empty one sends "1".
            val specIndex = run {
                val pos = spinnerSpecialist.selectedItemPosition
                if (pos > 0 && pos - 1 < activity.specialistsList.size) {
                    activity.specialistsList[pos - 1].id
                } else {
                    selectedDoc.specialist?.ifEmpty { "1" } ?: "1"
                }
            }
            // Any position outside a loaded prioritiesList, or no list at all, sends priority "1".
            val priorityIndex = if (activity.prioritiesList.isNotEmpty() && spinnerPriority.selectedItemPosition >= 0 && spinnerPriority.selectedItemPosition < activity.prioritiesList.size) {
                activity.prioritiesList[spinnerPriority.selectedItemPosition].id
            } else {
                "1"
            }
            val messageVal = etMessage.text.toString().trim()
            
            val finalDate = selectedDate.element ?: java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
            val finalSlot = selectedSlot.element ?: "10:00 AM - 10:20 AM"
            // The time is the text before the first hyphen, trimmed: "10:00 AM - 10:20 AM" becomes
            // "10:00 AM".
            val finalTime = finalSlot.split("-")[0].trim()

            progressBook.visibility = View.VISIBLE
            btnSubmitBook.isEnabled = false

            // The doctor id goes under both "doctor" and "doctor_id". Values are mixed types, and
            // Gson turns the map into one JSON object string that is passed as the request body.
            val formMap = mutableMapOf<String, Any>(
                "doctor" to docId,
                "doctor_id" to docId,
                "specialist" to specIndex,
                "live_consult" to selectedLiveConsult.element,
                "date" to finalDate,
                "time" to finalTime,
                "slot" to finalSlot,
                "priority" to priorityIndex,
                "message" to messageVal
            )
            // updateShiftSpinner always leaves a non-null id once the doctor spinner is built, so
            // this key is sent.
            selectedShiftId.element?.let { formMap["global_shift_id"] = it }
            val bookingJson = Gson().toJson(formMap)

            // The callback object receives the progress bar, button and dialog, so restoring the
            // button and closing the dialog happen there after the reply.
            ApiClient.bookAppointment(bookingJson, BookAppointmentCallback(progressBook, btnSubmitBook, activity, dialog))
        }

        // The reschedule dialog's date field
        fun pickRescheduleDate(
            activity: AppointmentsActivity,
            calendar: Calendar,
            rescheduleDate: Ref.ObjectRef<String?>,
            etRescheduleDate: EditText,
            associatedDoctorId: Int,
            progressRescheduleSlots: ProgressBar,
            tvRescheduleSlots: TextView,
            chipGroupReschedule: com.google.android.material.chip.ChipGroup,
            rescheduleSlot: Ref.ObjectRef<String?>,
            view: View
        ) {
            // Like pickBookingDate, but no shift id and no fee callback are passed, so slots load
            // for the stored doctor id on the chosen day, and the held slot is reset through
            // onResetSlot.
            val datePicker = DatePickerDialog(
                activity,
                { _, year, month, dayOfMonth ->
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, month)
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                    val format = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                    val dateStr = format.format(calendar.time)
                    rescheduleDate.element = dateStr
                    etRescheduleDate.setText(dateStr)

                    // Trigger fetch associated doctor's slots for that specific day
                    activity.loadDoctorSlots(associatedDoctorId, dateStr, progressBar = progressRescheduleSlots, tvNoSlots = tvRescheduleSlots, chipGroup = chipGroupReschedule, onResetSlot = {
                        rescheduleSlot.element = null
                    })
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            // The lower bound is taken when the picker opens; the day that contains it stays
            // selectable, so today can still be chosen.
            datePicker.datePicker.minDate = System.currentTimeMillis()
            datePicker.show()
        }
    }
}
