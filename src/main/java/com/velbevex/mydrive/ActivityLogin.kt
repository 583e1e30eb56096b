/*
 * Runs the login screen. On each resume it either shows a splash while it checks a remote minimum
 * version and tries a session login, or shows the credentials form. Typed credentials and the
 * stored session both lead to loginResponse. That method builds the User and stores it, with the
 * devices, in the repository. It then configures the world socket singleton, resets notification
 * state, and opens the active trip screen or the main screen before finishing. setSplashVisible
 * always switches the splash and the form together, and each failure path brings the form back.
 */
package com.velbevex.mydrive

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.velbevex.mydrive.models.User
import com.velbevex.mydrive.notification.ArvNotificationManager
import com.velbevex.mydrive.rest.model.CurrentTripResponseRecord
import com.velbevex.mydrive.rest.model.LoginResponse
import com.velbevex.mydrive.rest.model.LoginResponseRecord
import com.velbevex.mydrive.rest.model.ServerSettings
import com.velbevex.mydrive.rest.model.SessionDetail
import com.velbevex.mydrive.rest.model.UserDetail
import com.velbevex.mydrive.rest.model.UserDevice
import com.velbevex.mydrive.rest.retrofit.ApiInterface
import com.velbevex.world.VelbevexWorld
import com.velbevex.world.VelbevexWorldSettings
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.pranavpandey.android.dynamic.toasts.DynamicToast

import java.util.ArrayList
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivityLogin : ActivityBase() {

    companion object {
        /**
         * Cache expiration in seconds passed to fetch: 36000 seconds is ten hours, so a fetch
         * within that window can be answered from cached values instead of the server.
         */
        private const val FIREBASE_REMOTE_CONFIG_CACHE_EXPIRATION: Long = 36000
        /**
         * Read with getLong, which gives 0 when the key is absent, so a missing key never triggers
         * the update dialog.
         */
        private const val FIREBASE_MIN_APP_VERSION_CODE_KEY: String = "min_app_version_code"
    }

    /**
     * Assigned in onCreate; because it is lateinit, any use before onCreate would throw, and
     * onResume relies on onCreate having run first.
     */
    private lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

    /**
     * Built the first time an update is required and then reused, so repeated resumes on an
     * outdated build show one dialog rather than creating new ones.
     */
    private var updateRequiredDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Click listeners are wired once here; they do not depend on the splash state.
        initViews()

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val firebaseRemoteConfigSettings: FirebaseRemoteConfigSettings =
            FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build()
        // With developer mode off, fetch honours the cache expiration above rather than always
        // going to the server.
        firebaseRemoteConfig.setConfigSettings(firebaseRemoteConfigSettings)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the screen, so the version check and auto-login repeat each
        // time; offline, the form appears at once with the last username filled in.
        if (ArvUtils.checkInternet(this@ActivityLogin)) {
            setSplashVisible(true)
            getRemoteConfigsAndCheckVersion()
        } else {
            setSplashVisible(false)
            setLastLoggedInUsername()
            DynamicToast.makeError(baseContext, getString(R.string.internetConnectionError))
                .show()
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("No connection error"))
        }
    }

    private fun getRemoteConfigsAndCheckVersion() {
        // The listener is tied to this activity, so it is dropped if the activity stops before the
        // fetch completes.
        firebaseRemoteConfig.fetch(FIREBASE_REMOTE_CONFIG_CACHE_EXPIRATION)
            .addOnCompleteListener(
                this@ActivityLogin,
                OnCompleteListener<Void?> { task: Task<Void?> ->
                    if (task.isSuccessful) {
                        // Fetched values only become visible to getLong after activation; without
                        // this, the comparison below would use the previously active values.
                        firebaseRemoteConfig.activateFetched()
                        // 16 is this build's version code
                        if (16 < firebaseRemoteConfig.getLong(
                                FIREBASE_MIN_APP_VERSION_CODE_KEY
                            )
                        ) {
                            // The splash stays visible behind the non-cancelable dialog, so
                            // neither auto-login nor the form is reached on this path.
                            showUpdateDialog()
                        } else if (!tryAutoLogin()) {
                            setSplashVisible(false)
                            setLastLoggedInUsername()
                        }
                    } else {
                        // A failed fetch is told with a toast, and login goes ahead as when the
                        // key is absent.
                        DynamicToast.makeError(
                            baseContext,
                            getString(R.string.commonError)
                        ).show()
                        FirebaseCrashlytics.getInstance()
                            .recordException(Throwable("Firebase remote config task not successful"))
                        if (!tryAutoLogin()) {
                            setSplashVisible(false)
                            setLastLoggedInUsername()
                        }
                    }
                })
    }

    private fun showUpdateDialog() {
        if (updateRequiredDialog == null) {
            updateRequiredDialog =
                MaterialDialog.Builder(this@ActivityLogin).title(R.string.updateRequired)
                    .content(R.string.updateRequiredMessage)
                    .positiveText(R.string.googlePlay).cancelable(false)
                    .iconRes(R.drawable.notification_warning_icon)
                    .onPositive(MaterialDialog.SingleButtonCallback { dialog: MaterialDialog, _: DialogAction? ->
                        try {
                            // The market: URI targets the store app; when no activity can handle
                            // it, the catch falls back to the web page for the same package id.
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.velbevex.mydrive")
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                        "https://play.google.com/store/apps/details?id=com.velbevex.mydrive"
                                    )
                                )
                            )
                        }

                        // Because the dialog is not cancelable, this button is the only way to
                        // close it, and the next resume shows it again if the build is still below
                        // the minimum.
                        dialog.dismiss()
                    }).build()
        }
        // The isShowing check prevents calling show again on a dialog that is already on screen.
        if (updateRequiredDialog != null && !updateRequiredDialog!!.isShowing) {
            updateRequiredDialog!!.show()
        }
    }

    /**
     * The two layouts are always opposite: true shows the splash and hides the input ScrollView,
     * false does the reverse.
     */
    private fun setSplashVisible(isVisible: Boolean) {
        findViewById<LinearLayout>(
            R.id.splashLayout
        ).visibility = if (isVisible) View.VISIBLE else View.GONE
        findViewById<ScrollView>(
            R.id.inputLayout
        ).visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    private fun setLastLoggedInUsername() {
        // A null result leaves the username field as it is, so anything already typed is kept.
        val lastLoggedInUsername: String? =
            repository.localDBManager.getLastLoggedInUsername()
        if (lastLoggedInUsername != null) {
            findViewById<TextInputEditText>(
                R.id.usernameEditText
            ).setText(lastLoggedInUsername)
        }
    }

    private fun initViews() {
        findViewById<MaterialButton>(
            R.id.forgotPasswordButton
        ).setOnClickListener {
            startActivity(
                Intent(
                    this@ActivityLogin, ActivityForgotPassword::class.java
                )
            )
        }

        findViewById<MaterialButton>(
            R.id.loginButton
        ).setOnClickListener {
            manuelLogin()
        }
    }

    private fun manuelLogin() {
        // Only checks that neither field is empty; whether the credentials are correct is left to
        // the server.
        if (ArvUtils.checkInternet(this@ActivityLogin)) {
            if (!hasTextInputError()) {
                // The progress indicator is shown before the call is enqueued, and both callbacks
                // hide it.
                showCommonProgress()
                val apiService: ApiInterface = repository.apiService
                val username: String = findViewById<TextInputEditText>(
                    R.id.usernameEditText
                ).text.toString()
                val password: String = findViewById<TextInputEditText>(
                    R.id.passwordEditText
                ).text.toString()
                val timeZone: TimeZone = TimeZone.getDefault()
                // Arguments are positional and must follow ApiInterface.login's order: username,
                // password, the fixed client name, the device time zone id, the language code
                // resource, the FCM registration id, and the platform string.
                apiService.login(
                    username,
                    password,
                    "mydrive",
                    timeZone.id,
                    getString(R.string.languageCode),
                    repository.localDBManager.getFcmRegistrationId(), "android"
                ).enqueue(object : Callback<LoginResponse?> {
                    override
                    fun onResponse(
                        call: Call<LoginResponse?>,
                        response: Response<LoginResponse?>
                    ) {
                        // Progress is hidden before loginResponse because that call may start
                        // another activity and finish this one.
                        hideProgress()
                        loginResponse(response)
                    }

                    override
                    fun onFailure(
                        call: Call<LoginResponse?>,
                        t: Throwable
                    ) {
                        showCommonErrorToast()
                        FirebaseCrashlytics.getInstance().recordException(t)
                        hideProgress()
                    }
                })
            }
        } else {
            DynamicToast.makeError(baseContext, getString(R.string.internetConnectionError))
                .show()
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("No connection error"))
        }
    }

    /**
     * The result only reports whether a session request was started, not whether it succeeded; it
     * is true only with a network connection and a stored current user.
     */
    private fun tryAutoLogin(): Boolean {
        var result: Boolean = false
        if (ArvUtils.checkInternet(this@ActivityLogin)) {
            val oldUser: User? = repository.localDBManager.getCurrentUser()
            if (oldUser != null) {
                result = true
                val loginCall: Call<LoginResponse?> =
                    repository.apiService.loginWithSession(getSessionId())
                loginCall.enqueue(object : Callback<LoginResponse?> {
                    override fun onResponse(
                        call: Call<LoginResponse?>,
                        response: Response<LoginResponse?>
                    ) {
                        loginResponse(response)
                    }

                    override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                        showCommonErrorToast()
                        // Returns to the form after a network failure; the splash would otherwise
                        // stay up with nothing pending.
                        setSplashVisible(false)
                        FirebaseCrashlytics.getInstance().recordException(t)
                    }
                })
            }
        } else {
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("No connection error"))
            DynamicToast.makeError(baseContext, getString(R.string.internetConnectionError))
                .show()
        }
        return result
    }

    private fun loginResponse(response: Response<LoginResponse?>) {
        // The body and its record are dereferenced with !! only after this check passes, so a
        // missing body or record at this point would throw.
        if (checkServerResponseShowErrorDialog(response)) {
            val loginResponseRecord: LoginResponseRecord = response.body()!!.record!!
            val userDevices: ArrayList<UserDevice> = loginResponseRecord.userDevices
            val sessionDetail: SessionDetail? = loginResponseRecord.sessionDetail
            val userDetail: UserDetail? = loginResponseRecord.userDetail
            val serverSettings: ServerSettings? = loginResponseRecord.serverSettings

            // All three parts are required; if any is null, nothing is stored, an error toast is
            // shown and the form returns.
            if (sessionDetail != null && userDetail != null && serverSettings != null) {
                repository.currencyList = loginResponseRecord.currencyList

                val user = User()
                user.userName = sessionDetail.userName
                user.email = userDetail.email
                user.nameSurname = userDetail.nameSurname
                user.sessionId = sessionDetail.sessionId
                user.tripAddressOption = loginResponseRecord.tripAddressOption
                FirebaseCrashlytics.getInstance().setUserId("Username: " + user.userName)
                repository.currentUser = user
                // Saved so the username can be pre-filled on later starts, including offline ones.
                repository.localDBManager.setLastLoggedInUsername(user.userName)

                val userDefaultDevice: UserDevice? = getUserDefaultDevice(userDevices)
                if (userDefaultDevice != null) {
                    // When no device is flagged as default, the repository's earlier default is
                    // left unchanged.
                    repository.setUserDefaultDevice(userDefaultDevice)
                }

                repository.userDevices = userDevices

                // Uses the session id from this response, so the socket connects with the session
                // that just logged in.
                configureVelbevexWorld(serverSettings, sessionDetail.sessionId)

                // The list is cleared before the server's unread count is set, so notifications
                // from a previous user are not carried over.
                ArvNotificationManager.clearNotificationList()
                ArvNotificationManager.unreadNotificationCount = loginResponseRecord.unreadNotificationCount

                val activeTripResponseRecord: CurrentTripResponseRecord? =
                    loginResponseRecord.activeTrip
                if (activeTripResponseRecord != null) {
                    lateinit var intent: Intent
                    // A manualTrip of 1 opens manual tracking and any other value, null included,
                    // opens automatic tracking, resuming the active trip by its id.
                    if (activeTripResponseRecord.trip.manualTrip != null && activeTripResponseRecord.trip
                            .manualTrip == 1
                    ) {
                        intent = Intent(this@ActivityLogin, ActivityTripManuelTrack::class.java)
                    } else {
                        intent = Intent(this@ActivityLogin, ActivityTripAutomaticTrack::class.java)
                    }
                    // Both tracking screens receive the trip id under the same extra key.
                    intent.putExtra(
                        ArvUtils.INTENT_EXTRA_KEY_TRIP_ID,
                        activeTripResponseRecord.trip.tripId
                    )
                    startActivity(intent)
                } else {
                    startActivity(
                        Intent(
                            this@ActivityLogin, ActivityMain::class.java
                        )
                    )
                }
                // Finishing removes the login screen from the back stack, so Back does not return
                // here after a successful login.
                finish()
            } else {
                showCommonErrorToast()
                setSplashVisible(false)
                FirebaseCrashlytics.getInstance()
                    .recordException(Throwable("Login data error"))
            }
        } else {
            setSplashVisible(false)
            // Records the server's error text when the body carries one, and a generic message
            // otherwise; the splash is hidden so the user can retry.
            FirebaseCrashlytics.getInstance().recordException(
                Throwable(
                    response.body()?.Error?.getErrorString() ?: "Login response error"
                )
            )
        }
    }

    /**
     * A linear scan where the first device flagged as the default vehicle wins; an empty list or
     * no flagged device returns null.
     */
    private fun getUserDefaultDevice(userDevices: ArrayList<UserDevice>): UserDevice? {
        for (userDevice in userDevices) {
            if (userDevice.isDefaultVehicle()) {
                return userDevice
            }
        }
        return null
    }

    private fun configureVelbevexWorld(serverSettings: ServerSettings, sessionId: String) {
        // All settings are filled in before init(); the application context is used so the
        // singleton does not hold a reference to this activity.
        val velbevexWorld: VelbevexWorld = VelbevexWorld.getInstance()

        val settings: VelbevexWorldSettings = velbevexWorld.settings

        settings.setContext(applicationContext)
        settings.setSocketAddress(serverSettings.socketAddress)
        settings.setSocketPort(serverSettings.socketPort)
        // The server protocol version is fixed here rather than taken from serverSettings.
        settings.setServerVersion(VelbevexWorldSettings.SERVER_VERSION_1)
        settings.setSessionId(sessionId)

        velbevexWorld.init()
    }

    /**
     * Checks the username first and shows at most one toast per call: with both fields empty, only
     * the username error appears, and the password is checked only when a username is present.
     */
    private fun hasTextInputError(): Boolean {
        var result: Boolean = false
        if (findViewById<TextInputEditText>(
                R.id.usernameEditText
            ).text.isNullOrEmpty()
        ) {
            showCustomErrorToast(R.string.usernameEmptyError)
            result = true
        } else if (findViewById<TextInputEditText>(
                R.id.passwordEditText
            ).text.isNullOrEmpty()
        ) {
            showCustomErrorToast(R.string.passwordEmptyError)
            result = true
        }
        return result
    }
}
