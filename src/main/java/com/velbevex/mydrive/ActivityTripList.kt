/*
 * Shows the server's trip list, filtered by the date range from a date selector and by at most one
 * trip status, and opens a trip for editing when it is tapped. A date choice and a status menu
 * pick both lead to getTripList. getTripList clears the adapter, shows a progress bar and enqueues
 * a request. Its callback either fills the list or shows the empty-list view. Coming back from the
 * edit screen with the edit flag set reloads the list, and Back or Up goes to the main screen and
 * finishes this one.
 */
package com.velbevex.mydrive

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import com.velbevex.mydrive.adapters.TripListRecyclerAdapter
import com.velbevex.mydrive.customviews.DateSelectorView
import com.velbevex.mydrive.rest.model.GetTripListRequest
import com.velbevex.mydrive.rest.model.GetTripListResponse
import com.velbevex.mydrive.rest.model.Trip
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.activity_trip_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

class ActivityTripList : ActivityBase(), DateSelectorView.DateSelectedListener, View.OnClickListener {

    companion object {
        /**
         * Request code for the edit screen. onActivityResult only reloads for results that carry
         * this code.
         */
        const val REQUEST_CODE = 1
        /**
         * Boolean result extra. Only a true value makes onActivityResult reload the list.
         */
        const val EDIT_EXTRA_KEY = "isEditted"
    }

    private lateinit var dateSelectorView : DateSelectorView
    /**
     * Status codes sent with every request. It starts empty, and each menu pick clears it and adds
     * at most one code, so a menu id not matched below sends an empty list.
     */
    var selectedStatuses = arrayListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_trip_list)

        initViews()

        // Must run after initViews, because dateSelectorView is lateinit and is only assigned
        // there.
        dateSelectorView.selectDefaultDate()
    }

    private fun initViews() {
        toolbar.setTitle(R.string.tripList)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // This activity is passed as the listener, so date picks arrive in onDateSelected.
        dateSelectorView = DateSelectorView(this, selectorDateTextView, this,  this.supportFragmentManager)

        tripListRecycler.layoutManager = LinearLayoutManager(baseContext)
        // The adapter starts empty and gets this activity as click listener; onClick then reads
        // each row view's tag as a Trip.
        tripListRecycler.adapter = TripListRecyclerAdapter(ArrayList(), this, this)

        selectorTripStatusTextView.setOnClickListener( object : View.OnClickListener {
            override fun onClick(view: View?) {
                val popupMenu = PopupMenu(this@ActivityTripList, selectorTripStatusTextView)
                popupMenu.getMenuInflater().inflate(R.menu.trip_status_selection_menu, popupMenu.getMenu())

                popupMenu.setOnMenuItemClickListener( object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(itemMenu:MenuItem) : Boolean {
                        selectorTripStatusTextView.setText(itemMenu.title)

                        // Clearing first replaces the previous filter instead of adding to it.
                        selectedStatuses.clear()

                        when (itemMenu.itemId) {
                            R.id.status_waiting -> selectedStatuses.add(1) // waiting
                            R.id.status_send_to_approval -> selectedStatuses.add(2) // approval
                            R.id.status_approved -> selectedStatuses.add(3) // approved
                            R.id.status_rejected -> selectedStatuses.add(4) // rejected
                        }

                        getTripList()

                        return true;
                    }
                })

                popupMenu.show();
            }

        })
    }

    override fun onDateSelected(startDate: Date, endDate: Date) {
        getTripList()
    }

    override fun onClick(selectedView: View?) {
        // A null view or a tag that is not a Trip throws here.
        val trip = selectedView!!.tag as Trip
        val intent = Intent(this, ActivityTripEdit::class.java)
        intent.putExtra(ArvUtils.INTENT_EXTRA_KEY_TRIP_ID, trip.tripId)
        startActivityForResult(intent, REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result, missing data or a false flag leaves the current list unchanged.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getBooleanExtra(ActivityTripList.EDIT_EXTRA_KEY, false)) {
            getTripList()
        }
    }

    fun getTripList() {
        noTripFoundView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        (tripListRecycler.adapter as TripListRecyclerAdapter).clear()

        // The start and end dates are read from the selector when the request is built, so the
        // latest selection is always used.
        repository.apiService.getTripList(getSessionId(), GetTripListRequest(0, 100, dateSelectorView.selectedStartDate, dateSelectorView.selectedEndDate, selectedStatuses))
            .enqueue(object : Callback<GetTripListResponse> {
                override fun onResponse(call: Call<GetTripListResponse>, response: Response<GetTripListResponse>) {
                    // On the accepted path, a null or empty tripList shows the no-trips view;
                    // otherwise the adapter gets the new items.
                    if (checkServerResponseShowErrorDialog(response)) {
                        if (response.body()!!.tripList == null || response.body()!!.tripList!!.isEmpty()) {
                            noTripFoundView.visibility = View.VISIBLE
                        } else {
                            noTripFoundView.visibility = View.GONE
                            (tripListRecycler.adapter as TripListRecyclerAdapter).setItems(response.body()!!.tripList!!)
                        }
                    } else {
                        // Records the server's error text, or a fixed message when the body or its
                        // error is null.
                        FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "Get trip list error"))
                    }
                    // Hidden on both branches so the spinner never stays after a response.
                    progressBar.visibility = View.GONE
                }

                override fun onFailure(call: Call<GetTripListResponse>, t: Throwable) {
                    // After a network failure the adapter stays cleared and the no-trips view
                    // stays hidden.
                    showCommonErrorToast()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    progressBar.visibility = View.GONE
                }
            })

    }

    override fun onBackPressed() {
        // Back does not return to the previous screen; it starts the main screen and closes this
        // one.
        val intent = Intent(this, ActivityMain::class.java)
        this.startActivity(intent)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up reuses the same redirect to the main screen.
        onBackPressed()
        return true
    }

}
