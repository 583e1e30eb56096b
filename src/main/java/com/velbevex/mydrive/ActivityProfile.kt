/*
 * Profile screen that shows the stored user's name and email, lets the user change the password
 * and toggles the trip address option. Both network actions use repository.apiService with the
 * session id and show a progress indicator. When a reply arrives they hide it and pass the
 * response to checkServerResponseShowErrorDialog, and they record rejected replies to Crashlytics.
 * The trip address option is mirrored in localDBManager.currentUser, which is updated only after
 * the server accepts the new value.
 */
package com.velbevex.mydrive

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.velbevex.mydrive.repositories.Repository
import com.velbevex.mydrive.rest.model.ArvResponse
import com.velbevex.mydrive.rest.model.ChangePasswordRequest
import com.velbevex.mydrive.rest.model.SetTripAddressOptionsRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivityProfile : ActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        initViews()
    }

    private fun initViews() {

        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.commonProfile)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        setUserInfo()

        findViewById<MaterialButton>(R.id.changePasswordButton).setOnClickListener {
            changePassword()
        }
        // The switch is set before its listener is attached, so this initial value does not send a
        // request.
        findViewById<SwitchCompat>(R.id.privateTripSwitch).isChecked =
            repository.localDBManager.currentUser.tripAddressOption

        // Every toggle sends a request at once; turning it back to the stored value, as a failed
        // request does, sends none.
        findViewById<SwitchCompat>(R.id.privateTripSwitch).setOnCheckedChangeListener { _, isChecked ->

            if (isChecked != repository.localDBManager.currentUser.tripAddressOption) sendTripAddressValue(isChecked)

        }
    }

    /**
     * Sends the new option value; the locally stored user changes only once the server accepts it.
     */
    private fun sendTripAddressValue(checked: Boolean) {
        showCommonProgress()

        val arvService = repository.apiService

        val arvRequest = arvService.setTripAddressOption(
            getSessionId(),
            SetTripAddressOptionsRequest().apply { value = checked })

        arvRequest.enqueue(object : Callback<ArvResponse> {
            override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                showCommonErrorToast()
                hideProgress()
                // !checked is the stored value, because a request is only sent when the switch and
                // the stored value differ.
                findViewById<SwitchCompat>(R.id.privateTripSwitch).isChecked = !checked
            }

            override fun onResponse(call: Call<ArvResponse>, response: Response<ArvResponse>) {

                hideProgress()

                val isResponseOk = checkServerResponseShowErrorDialog(response)

                if (isResponseOk) {

                    // The changed user is assigned back to currentUser so that the setter receives
                    // it, rather than only mutating the object the getter returned.
                    with(repository.localDBManager) {
                        val user = repository.localDBManager.currentUser
                        user.tripAddressOption = checked
                        currentUser = user
                    }


                    showSuccessToast(R.string.commonSuccessful)

                } else {
                    // After a 401 no user is stored and the screen is closing, so nothing is undone.
                    if (repository.isUserLoggedIn()) findViewById<SwitchCompat>(R.id.privateTripSwitch).isChecked = !checked
                    // Uses the server's error string when the body has one, otherwise a fixed
                    // message.
                    FirebaseCrashlytics.getInstance().recordException(
                        Throwable(
                            response.body()?.Error?.errorString ?: "Send trip address value error"
                        )
                    )
                }

            }

        })

    }

    /**
     * Checks run in order: all three fields filled, then the two new entries equal, and only then
     * the request. For example, new "abc1" and re-entered "abc2" give the mismatch toast and send
     * nothing.
     */
    private fun changePassword() {

        if (findViewById<TextInputEditText>(R.id.oldPasswordEditText).text.isNullOrEmpty() ||
            findViewById<TextInputEditText>(R.id.newPasswordEditText).text.isNullOrEmpty() ||
            findViewById<TextInputEditText>(R.id.newPasswordReEditText).text.isNullOrEmpty()
        ) {

            showCustomErrorToast(R.string.passwordEmptyError)
            return

        }

        // The current password is not checked here; it is only sent to the server.
        if (findViewById<TextInputEditText>(R.id.newPasswordReEditText).text.toString() != findViewById<TextInputEditText>(
                R.id.newPasswordEditText
            ).text.toString()
        ) {

            showCustomErrorToast(R.string.passwordMismatch)
            return

        }

        showCommonProgress()

        val arvService = repository.apiService

        // The request carries the current and new passwords; the re-entered field is used only for
        // the local match check.
        val arvRequest = arvService.changePassword(
            getSessionId(),
            ChangePasswordRequest().apply {
                currentPassword = findViewById<TextInputEditText>(R.id.oldPasswordEditText).text.toString()
                newPassword = findViewById<TextInputEditText>(R.id.newPasswordEditText).text.toString()
            })

        arvRequest.enqueue(object : Callback<ArvResponse> {
            override fun onResponse(call: Call<ArvResponse>, response: Response<ArvResponse>) {
                hideProgress()

                val isResponseOk = checkServerResponseShowErrorDialog(response)

                if (isResponseOk) {

                    showSuccessToast(R.string.commonSuccessful)

                    // The fields are cleared only after success; after a rejected reply they keep
                    // their contents.
                    findViewById<TextInputEditText>(R.id.oldPasswordEditText).setText("")
                    findViewById<TextInputEditText>(R.id.newPasswordEditText).setText("")
                    findViewById<TextInputEditText>(R.id.newPasswordReEditText).setText("")

                } else {
                    FirebaseCrashlytics.getInstance().recordException(
                        Throwable(
                            response.body()?.Error?.errorString ?: "Set profile info error"
                        )
                    )
                }
            }

            override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                showCommonErrorToast()
                hideProgress()
                // Transport failures are recorded with the throwable itself.
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })


    }

    private fun setUserInfo() {

        // Name and email are filled once at creation and are not refreshed later.
        val user = Repository.localDBManager.currentUser

        findViewById<TextView>(R.id.usernameTextView).text = user.userName
        findViewById<TextView>(R.id.emailTextView).text = user.email

    }

    /**
     * The toolbar's up arrow acts as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
