/*
 * Serves as the shared base for the app's activities. It binds the Repository singleton, builds
 * one reusable progress dialog, and offers toast, dialog and server-response helpers. While an
 * activity is started it listens for two app broadcasts: one finishes it on logout, and the other
 * opens automatic trip tracking. Subclasses must call super.onCreate before they use repository or
 * the progress helpers.
 */
package com.velbevex.mydrive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.velbevex.mydrive.repositories.Repository
import com.velbevex.mydrive.rest.model.ArvResponse
import com.velbevex.mydrive.rest.model.DBError
import com.velbevex.mydrive.rest.retrofit.ApiClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pranavpandey.android.dynamic.toasts.DynamicToast

import retrofit2.Response

open class ActivityBase : AppCompatActivity() {

    /**
     * Set in onCreate, and reading it earlier throws because it is lateinit.
     */
    lateinit var repository: Repository
    private lateinit var progressDialog: MaterialDialog

    /**
     * The same action strings are used by senders and by the intent filters below; a sender using
     * any other string reaches no receiver.
     */
    companion object {
        const val LOGOUT_ACTION = "com.velbevex.mydrive.ACTION_LOGOUT"
        const val TRIP_STARTED_ACTION = "com.velbevex.mydrive.TRIP_STARTED"
        const val TRIP_ENDED_ACTION = "com.velbevex.mydrive.TRIP_ENDED"
    }

    private val closeAllActivitiesFilter = IntentFilter()
    private val tripStartedFilter = IntentFilter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        repository = Repository
        repository.setLocalDBManager(applicationContext)

        progressDialog = MaterialDialog.Builder(this)
                .content(R.string.commonLoading)
                .cancelable(false)
                .progress(true, 0)
                .build()

        //initialize broadcast intent filter
        closeAllActivitiesFilter.addAction(LOGOUT_ACTION)
        tripStartedFilter.addAction(TRIP_STARTED_ACTION)
    }

    fun getSessionId(): String {
        return repository.localDBManager.getCurrentUser().sessionId
    }

    /**
     * Returns true on success. On failure it reports once: a dialog built from the body's error
     * status if there is a body, otherwise a generic toast. A 401 with no body thus gives the
     * session toast, the logout, and then the generic toast.
     */
    fun checkServerResponseShowErrorDialog(response: Response<*>): Boolean {
        if (!checkServerError(response)) {
            if (response.body() != null) {
                val error: DBError = (response.body() as ArvResponse).Error
                showErrorDialog(error.status)
            } else {
                showCommonErrorToast()
            }

            return false
        }

        return true
    }

    /**
     * The dialog is touched only on the main thread and skipped while the activity is finishing; a
     * failure while posting is recorded in Crashlytics instead of being thrown.
     */
    private fun showProgress(message: String) {
        try {
            runOnUiThread {
                if (!isFinishing) {
                    progressDialog.setContent(message)
                    progressDialog.show()
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun showProgress(messageResource: Int) {
        val message = getString(messageResource)

        showProgress(message)
    }

    fun showCommonProgress() {
        showProgress(R.string.commonLoading)
    }

    fun hideProgress() {
        if (!isFinishing) {
            runOnUiThread {
                progressDialog.dismiss()
                progressDialog.hide()
            }
        }
    }

    fun showCommonErrorToast() {
        DynamicToast.makeError(baseContext, getString(R.string.unexpectedError)).show()
    }

    fun showCustomErrorToast(stringResourceId: Int) {
        DynamicToast.makeError(baseContext, getString(stringResourceId)).show()
    }

    fun showSuccessToast(stringResourceId: Int) {
        DynamicToast.makeSuccess(baseContext, getString(stringResourceId)).show()
    }

    /**
     * ApiClient maps the server status to a string resource, which is then shown in the same
     * dialog as free text.
     */
    fun showErrorDialog(errorStatus: Int) {
        val errorText = getErrorString(errorStatus)

        showErrorDialog(errorText)
    }

    /**
     * Posted to the main thread, so network callbacks may call it; the single OK button only
     * dismisses the dialog.
     */
    fun showErrorDialog(text: String) {
        runOnUiThread {
            MaterialDialog.Builder(this).title(getString(R.string.commonError))
                    .content(text)
                    .positiveText(getString(R.string.errorDialogOk))
                    .cancelable(true)
                    .onPositive(MaterialDialog.SingleButtonCallback { dialog, _ -> dialog.dismiss() }).show()
        }
    }

    private fun getErrorString(errorCode: Int): String {
        val errorStringResoureId = ApiClient.getServerErrorStringResource(errorCode)

        return getString(errorStringResoureId)
    }

    /**
     * This extension and the member below would compile to the same JVM signature, a method taking
     * one Response, so this one gets a different JVM name.
     */
    @JvmName("checkResponseServerError")
    fun Response<*>.checkServerError() = checkServerError(this)

    /**
     * Success needs HTTP 200, a body, and HasError false. Example: 200 with HasError true gives
     * false, and 500 with a null body gives false. A non-null body is cast to ArvResponse, so
     * callers pass only responses of that type.
     */
    fun checkServerError(response: Response<*>): Boolean {
        if (response.body() != null) {
            Log.d("ArvError", "Error: ${(response.body() as ArvResponse).Error}")
        }

        if (response.code() == 401) {
            DynamicToast.makeError(this@ActivityBase, getString(R.string.sessionTerminated)).show()
            sendLogoutBroadcast()
        }

        return if (response.code() != 200 || response.body() == null || (response.body() as ArvResponse).HasError) {
            false
        } else true

    }

    /**
     * Every started ActivityBase finishes on LOGOUT_ACTION. Then local state is cleared and login
     * is opened in a cleared task, so stopped screens are finished too.
     */
    fun sendLogoutBroadcast() {
        val intent = Intent()
        intent.action = LOGOUT_ACTION
        this.sendBroadcast(intent)

        repository.logout()
        startActivity(Intent(this@ActivityBase, ActivityLogin::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun getDoubleFromEditText(editText: EditText): Double {
        return if (editText.text.isNullOrBlank()) 0.0 else editText.text.toString().toDouble()
    }

    /**
     * Receivers live only between onStart and onStop, so stopped activities miss these broadcasts;
     * each register here pairs with an unregister in onStop.
     */
    override fun onStart() {
        super.onStart()
        registerReceiver(mCloseActivityBroadcast, closeAllActivitiesFilter)
        registerReceiver(mTripStartedBroadcast, tripStartedFilter)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(mCloseActivityBroadcast)
        unregisterReceiver(mTripStartedBroadcast)
    }

    /**
     * Broadcast receiver for logging out all activity
     */
    private var mCloseActivityBroadcast: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    private var mTripStartedBroadcast: BroadcastReceiver = object : BroadcastReceiver() {
        // Every started ActivityBase receives this, and each one with a logged-in user starts the
        // tracking screen.
        override fun onReceive(context: Context, intent: Intent) {
            if (repository.isUserLoggedIn()) {
                startActivity(Intent(this@ActivityBase, ActivityTripAutomaticTrack::class.java))
            }
        }
    }
}
