/*
 * A timeline entry that shows a text and an icon and holds the TripAction it stands for.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.velbevex.mydrive.R
import com.velbevex.mydrive.rest.model.TripAction

class TripTimelineActionView : RelativeLayout {
    /**
     * Only setContent sets this, so reading it before that call throws.
     */
    private lateinit var tripAction: TripAction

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
        View.inflate(context, R.layout.trip_timeline_action_view, this)
    }

    /**
     * Looks up both child views on every call. This works because every constructor inflates the
     * layout first.
     */
    fun setContent(text: String, imageResourceId: Int, tripAction: TripAction) {
        val textView = findViewById<TextView>(R.id.textView)
        textView.text = text

        val imageView = findViewById<ImageView>(R.id.imageView)
        imageView.setImageResource(imageResourceId)

        this.tripAction = tripAction
    }
}
