/*
 * A panel for driving distance, excluded distance and driving time. setData fills all three text
 * views, and a progress bar can be shown while the values load.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.velbevex.mydrive.ArvUtils
import com.velbevex.mydrive.R
import kotlinx.android.synthetic.main.main_distance_time_view.view.*

class MainDistanceTimeView : RelativeLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init(){
        inflate(context,R.layout.main_distance_time_view,this)
    }

    fun showLoading(){
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress(){
        progressBar.visibility = View.GONE
    }

    fun setData(drivingTime: Long, drivingDistance: Int,seperatedDistance: Int){
        // A zero distance shows "-"; any other value goes through ArvUtils to get a kilometer
        // spannable whose "km" is recolored.
        if(drivingDistance != 0) {
            drivingDistanceTextView.text = ArvUtils.getResizedKilometerSpannable(drivingDistance.toString()).apply {
                // The spannable is recolored in place, so "km" takes the same color as the time
                // text.
                ArvUtils.changeColorSpannable(this,"km",Color.parseColor("#8BCEEA"))
            }
        } else {
            drivingDistanceTextView.text = "-"
        }
        // The time is always shown, even when it is zero, and it is passed as seconds with the
        // same color string used for "km".
        drivingTimeTextView.text = ArvUtils.getSpannableTimeTextFromSeconds(drivingTime,"#8BCEEA",context)
        // The excluded distance follows the same rule: "-" for zero, otherwise a kilometer
        // spannable with a recolored "km".
        if(seperatedDistance != 0){
            excludedDistanceTextView.text = ArvUtils.getResizedKilometerSpannable(seperatedDistance.toString()).apply {
                ArvUtils.changeColorSpannable(this,"km",Color.parseColor("#8BCEEA"))

            }
        } else {
            excludedDistanceTextView.text = "-"
        }
    }
}
