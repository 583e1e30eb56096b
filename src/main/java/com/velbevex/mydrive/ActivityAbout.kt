/*
 * Shows an About screen with a toolbar whose Up arrow acts as Back, and the installed version name
 * read from the package manager.
 */
package com.velbevex.mydrive

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle

import kotlinx.android.synthetic.main.activity_about.*

class ActivityAbout : ActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        initViews()
    }

    private fun initViews() {
        toolbar.setTitle(R.string.commonAbout)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setVersionText()
    }

    // The app's own package is looked up with flags 0, which still fills versionName.
    private fun setVersionText() {
        var pInfo: PackageInfo? = null
        try {
            pInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val version = pInfo!!.versionName
        versionTextView.text = version
    }

    // Up acts as Back and closes this screen; returning true reports the navigation as handled.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return true
    }
}
