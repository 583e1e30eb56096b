/*
 * A single legend row that fills a color swatch, a trip type name and a count label from a trip
 * type resource and a number.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.velbevex.mydrive.ArvUtils
import com.velbevex.mydrive.R
import kotlinx.android.synthetic.main.main_chart_list_item_view.view.*

class MainChartListItemView : RelativeLayout {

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
        inflate(context,R.layout.main_chart_list_item_view,this)
    }

    fun setValues(tripTypeResource: ArvUtils.TripTypeResource, tripCount: Int){
        coloredRectangleView.setBackgroundColor(ContextCompat.getColor(context,tripTypeResource.colorResourceId))
        tripNameTextView.setText(tripTypeResource.textResourceId)
        // The count is followed by a space and the shared trip word, e.g. 3 gives "3 " followed by
        // R.string.commonTrip.
        val countText = tripCount.toString() + " " + context.getString(R.string.commonTrip)
        tripCountTextView.text = countText
    }

    // Takes a View visibility constant such as View.GONE; MainChartView uses it to hide the
    // divider on the last row.
    fun dividerVisibility(visibility: Int){
        dividerView.visibility = visibility
    }
}
