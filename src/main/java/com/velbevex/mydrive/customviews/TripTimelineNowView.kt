/*
 * A timeline marker that shows the current time as hours and minutes.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velbevex.mydrive.R
import java.text.SimpleDateFormat
import java.util.Date

class TripTimelineNowView : LinearLayout {
    /**
     * HH is the 24-hour clock in the default locale and time zone, so 2:05 pm shows as 14:05.
     */
    private val hhmmFormat = SimpleDateFormat("HH:mm")

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        View.inflate(context, R.layout.trip_timeline_now_view, this)
    }

    /**
     * The text changes only when this is called. Nothing here refreshes it on its own.
     */
    fun updateTime() {
        findViewById<TextView>(R.id.timeTextView).text = hhmmFormat.format(Date())
    }
}
