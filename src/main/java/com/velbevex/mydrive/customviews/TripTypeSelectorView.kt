/*
 * A row of three trip type buttons where at most one is marked as selected. Clicks from the user
 * and from setSelectedTripType through performClick all go through one listener. That listener
 * records the button's tag as the selected type and repaints every button's background.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.velbevex.mydrive.R

class TripTypeSelectorView : LinearLayout {
    private var buttonMap = hashMapOf<Int, View>()

    /**
     * Starts at 1, but no button is marked until a click happens.
     */
    private var selectedType = 1
    fun getSelectedTripType(): Int = selectedType

    /**
     * The tag must be a numeric string, otherwise parseInt throws.
     */
    private val onItemClickedListener: OnClickListener = OnClickListener { view ->
        selectedType = Integer.parseInt(view.tag as String)

        for ((tripType, btn) in buttonMap) {
            if (tripType != selectedType) {
                btn.background = null
            } else {
                btn.background = ContextCompat.getDrawable(context, R.drawable.trip_type_item_selected_background)
            }
        }
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Property initializers run before this body, so buttonMap and the listener already exist
     * here.
     */
    private fun init() {
        View.inflate(context, R.layout.trip_type_selector_view, this)

        // Keys are the trip types that the buttons carry as their tags
        buttonMap = hashMapOf(
            1 to findViewById<RelativeLayout>(R.id.workButton),
            2 to findViewById<RelativeLayout>(R.id.privateButton),
            3 to findViewById<RelativeLayout>(R.id.homeWorkButton)
        )

        for ((_, button) in buttonMap) button.setOnClickListener(onItemClickedListener)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        for (button in buttonMap.values) button.isEnabled = enabled
    }

    fun setSelectedTripType(tripType: Int) {
        // A type with no button, such as 4, does nothing and leaves selectedType unchanged.
        buttonMap[tripType]?.performClick()
    }
}
