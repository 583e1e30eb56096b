/*
 * Runs a two-step password reset. The first panel sends a username or email to the server. When
 * that succeeds, the screen switches to a second panel that takes a 6-digit code and a new
 * password typed twice. Both steps run asynchronous Retrofit calls between showCommonProgress and
 * hideProgress, and unsuccessful responses are recorded in Crashlytics. The two panels share one
 * screen, and only their visibility changes.
 */
package com.velbevex.mydrive

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.velbevex.mydrive.rest.model.ArvResponse
import com.velbevex.mydrive.rest.retrofit.ApiClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.activity_forgot_password.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivityForgotPassword : ActivityBase() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        
        initViews()
    }
    
    private fun initViews() {
        toolbar.setTitle(R.string.forgotPassword)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        // The screen always opens on the first panel, so the code panel can only be reached after
        // forgotPassword succeeds.
        informationLayout.visibility = View.VISIBLE
        newPasswordLayout.visibility = View.GONE
        
        sendButton.setOnClickListener {
            if (isInfoInputsCorrect()) {
                sendForgotPasswordInfo()
            }
        }
        
        changePasswordButton.setOnClickListener {
            if (isNewPasswordInputsCorrect()) {
                sendNewPassword()
            }
        }
        
        codeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Clears a code error as soon as the user edits the field, so a stale error from
                // validation or from a server rejection does not stay on screen.
                if (!codeTextInputLayout.error.isNullOrEmpty())
                    codeTextInputLayout.error = null
            }
            
            override fun afterTextChanged(s: Editable?) {
            
            }
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            
            }
        })
    }
    
    private fun sendNewPassword() {
        showCommonProgress()
        val call = repository.apiService.changePassword(codeEditText.text.toString(), newPasswordEditText.text.toString())
        
        call.enqueue(object : Callback<ArvResponse> {
            // A rejected code is handled before the general response check and returns early, so
            // for that case the user only sees the inline field error.
            override fun onResponse(call: Call<ArvResponse>, response: Response<ArvResponse>) {
                // ERROR_CONFIRMATION_CODE is reported for a rejected verification code
                if (!checkServerError(response) && response.body()?.Error?.status == ApiClient.ERROR_CONFIRMATION_CODE) {
                    codeTextInputLayout.error = getString(R.string.codeError)
                    hideProgress()
                    return
                }
                if (checkServerResponseShowErrorDialog(response)) {
                    MaterialDialog.Builder(this@ActivityForgotPassword)
                        .content(R.string.passwordChangedSuccessfully)
                        .positiveText(getString(R.string.errorDialogOk))
                        .cancelable(false)
                        .onPositive { dialog, _ ->
                            dialog.dismiss()
                            // The dialog cannot be cancelled, so pressing OK is the only way to
                            // close it, and doing so also closes this screen.
                            finish()
                        }
                        .show()
                } else {
                    FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "Send new password error"))
                }
                // Progress is hidden after both branches, whether the change succeeded or was
                // recorded as an error.
                hideProgress()
            }
            
            override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                showCommonErrorToast()
                hideProgress()
                
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }
    
    private fun sendForgotPasswordInfo() {
        showCommonProgress()
        val call = repository.apiService.forgotPassword(usernameEditText.text.toString(), emailEditText.text.toString(), getString(R.string.languageCode))
        call.enqueue(object : Callback<ArvResponse> {
            override fun onResponse(call: Call<ArvResponse>, response: Response<ArvResponse>) {
                if (checkServerResponseShowErrorDialog(response)) {
                    // Clears the second panel's fields before showing it, so values from an
                    // earlier attempt do not carry over.
                    codeEditText.setText(null)
                    newPasswordEditText.setText(null)
                    newPasswordReEditText.setText(null)
                    
                    informationLayout.visibility = View.GONE
                    newPasswordLayout.visibility = View.VISIBLE
                } else {
                    FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "Send forgot password info error"))
                }
                hideProgress()
            }
            
            override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                showCommonErrorToast()
                hideProgress()
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }
    
    /**
     * Checks run in order and stop at the first failure. An empty code or one whose length is not
     * 6 (for example "12345") marks the code field. Otherwise the passwords must both be non-empty
     * and match exactly, so "abc" against "abd" shows the mismatch toast. The method returns true
     * only when every check passes.
     */
    private fun isNewPasswordInputsCorrect(): Boolean {
        if (codeEditText.text.isNullOrEmpty()) {
            codeTextInputLayout.error = getString(R.string.codeError)
        } else if (codeEditText.text!!.length != 6) {
            codeTextInputLayout.error = getString(R.string.codeError)
        } else if (newPasswordEditText.text.isNullOrEmpty() || newPasswordReEditText.text.isNullOrEmpty() || !newPasswordEditText.text.toString().contentEquals(newPasswordReEditText.text.toString())) {
            showCustomErrorToast(R.string.passwordMismatch)
        } else {
            return true
        }
        return false
    }
    
    private fun isInfoInputsCorrect(): Boolean {
        // Either field is enough, and the input is rejected only when both are empty.
        if (usernameEditText.text.isNullOrEmpty() && emailEditText.text.isNullOrEmpty()) {
            showCustomErrorToast(R.string.forgotPasswordInputError)
            return false
        }
        return true
    }
    
    override fun onSupportNavigateUp(): Boolean {
        // On the second panel, the up arrow goes back to the first panel instead of leaving the
        // screen. The typed values stay until the next successful first step clears them.
        if (newPasswordLayout.visibility == View.VISIBLE) {
            informationLayout.visibility = View.VISIBLE
            newPasswordLayout.visibility = View.GONE
        } else
            onBackPressed()
        return true
    }
}
