/*
 * Shows the user's current manually tracked trip, loaded from the server, and lets them end it.
 * onCreate requests the current trip asynchronously. On success the callback fills the labels,
 * stores the trip in currentTrip and starts the chronometer from the trip's start action. On any
 * error it reports the problem and closes the screen. The end button asks for confirmation, then
 * stops the trip by currentTrip.tripId, which the earlier fetch must have set, and on success
 * opens the edit screen for that trip and finishes.
 */
package com.velbevex.mydrive

import android.content.Intent
import android.os.Bundle
import androidx.core.app.TaskStackBuilder
import com.afollestad.materialdialogs.MaterialDialog
import com.velbevex.mydrive.rest.model.ArvResponse
import com.velbevex.mydrive.rest.model.CurrentTripResponse
import com.velbevex.mydrive.rest.model.Trip
import com.velbevex.mydrive.rest.model.TripAction
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.activity_trip_manuel_track.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivityTripManuelTrack : ActivityBase() {

    /**
     * Holds the trip start date. It stays null until the fetch succeeds, or if the record yields
     * no start action, and then the timer is never started.
     */
    private var startTripAction: TripAction? = null
    /**
     * Assigned only in a successful getCurrentTripInfo response. endTrip reads its tripId.
     */
    private lateinit var currentTrip : Trip

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_manuel_track)

        // The request is asynchronous, so initViews runs first and the views are filled later in
        // the callback.
        getCurrentTripInfo()

        initViews()
    }

    private fun initViews() {
        endTripButton.setOnClickListener {
            MaterialDialog.Builder(this)
                .content(R.string.doYouWantToEndTrip)
                .positiveText(this.getString(R.string.commonYes))
                .cancelable(true)
                .onPositive { dialog, _ ->
                    showCommonProgress()
                    // Progress is shown before the request, and endTrip hides it in both of its
                    // callbacks.
                    endTrip()
                    dialog.dismiss()
                }
                .show()
        }
        tripChronometerView.useDefaultFormat(true)
    }

    private fun getCurrentTripInfo() {
        showCommonProgress()
        super.repository.apiService.getCurrentTrip(getSessionId())
            .enqueue(object : Callback<CurrentTripResponse> {
                override fun onResponse(
                    call: Call<CurrentTripResponse>,
                    response: Response<CurrentTripResponse>
                ) {
                    hideProgress()
                    // A true result is followed by non-null assertions on the body and its record.
                    if (checkServerResponseShowErrorDialog(response)) {
                        currentTrip = response.body()!!.record!!.trip
                        plateTextView.text = currentTrip.licensePlate
                        startAddressTextView.text = currentTrip.startAddress
                        endAddressTextView.text = currentTrip.endAddress
                        startOdometerEditText.text = ArvUtils.formatDouble(currentTrip.startOdometer)
                        // Maps the trip type code to a text and icon pair. When there is no match,
                        // the label keeps its layout default.
                        val tripType = ArvUtils.getTripTypeResource(currentTrip.tripType)
                        if (tripType != null) {
                            tripTypeTextView.setText(tripType.textResourceId)
                            tripTypeTextView.setCompoundDrawablesWithIntrinsicBounds(tripType.iconResourceId, 0, 0, 0)
                        }
                        startTripAction = response.body()!!.record!!.getTripStartTripAction()
                        startTripTimer()
                    } else {
                        // Falls back to a fixed message when the body carries no error string. The
                        // screen then closes.
                        getCurrentTripError(Throwable(response.body()?.Error?.errorString ?: "Get current trip info error"))
                    }
                }

                override fun onFailure(call: Call<CurrentTripResponse>, t: Throwable) {
                    hideProgress()
                    getCurrentTripError(t)
                }

            })
    }

    /**
     * Shared error path for the fetch: a toast, a Crashlytics report, then finish, since there is
     * no trip to show.
     */
    private fun getCurrentTripError(throwable: Throwable) {
        showCommonErrorToast()
        FirebaseCrashlytics.getInstance().recordException(throwable)
        finish()
    }

    /**
     * Finishes started trip
     */
    private fun endTrip() {
        super.repository.apiService.stopTrip(getSessionId(), currentTrip.tripId)
            .enqueue(object : Callback<ArvResponse> {
                override fun onResponse(call: Call<ArvResponse>, response: Response<ArvResponse>) {
                    hideProgress()
                    if (checkServerResponseShowErrorDialog(response)) {
                        //launch edit trip activity

                        val intent = Intent(this@ActivityTripManuelTrack, ActivityTripEdit::class.java)
                        intent.putExtra(ArvUtils.INTENT_EXTRA_KEY_TRIP_ID, currentTrip.tripId)

                        // Builds the parent stack declared for ActivityTripEdit, so going back
                        // from the edit screen reaches its parent rather than this finished
                        // activity.
                        TaskStackBuilder.create(this@ActivityTripManuelTrack.baseContext)
                            .addNextIntentWithParentStack(intent)
                            .startActivities()
                        finish()
                    } else {
                        showCommonErrorToast()
                        FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "End manuel trip error"))
                        // The activity stays open, as it does in onFailure, so the user can try
                        // ending the trip again.
                        return
                    }
                }
                override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                    showCommonErrorToast()
                    hideProgress()
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
    }

    private fun startTripTimer() {
        if(startTripAction!=null){
            tripChronometerView.base = startTripAction!!.date.time
            tripChronometerView.start()
        }
    }

    override fun onStop() {
        super.onStop()
        tripChronometerView.stop()
    }

    override fun onResume() {
        super.onResume()
        tripChronometerView.resume()
    }

    /**
     * Does not call super, so the system back action is ignored.
     */
    override fun onBackPressed() {
        //back navigation is disabled while tracking
        return
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the up arrow to the same ignored back handling and returns true to mark it as
        // handled.
        onBackPressed()
        return true
    }
}
