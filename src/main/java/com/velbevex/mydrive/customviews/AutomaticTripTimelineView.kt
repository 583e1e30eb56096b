/*
 * A scrolling timeline that draws one row per minute from the first trip action up to the current
 * time, with an icon row at each action, coloured line rows in between, and a "now" row kept as
 * the last child. setTripActions must run first, since it creates the now view and sets the
 * lateinit fields. updateTimeline is then called again and again to refresh the now row and fill
 * minutes that have passed. addTripAction appends a live action and restarts the minute count from
 * its date. lastDate, lastAction and lastActionPosition keep the walk's position between these
 * calls.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import com.velbevex.mydrive.ArvUtils
import com.velbevex.mydrive.R
import com.velbevex.mydrive.rest.model.TripAction
import java.util.Calendar

class AutomaticTripTimelineView : ScrollView {
    private lateinit var tripActions: ArrayList<TripAction>
    private val lastDate: Calendar = Calendar.getInstance()
    private var lastAction: TripAction? = null
    private var lastActionPosition: Int = 0
    private lateinit var nowView: TripTimelineNowView
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    private fun init() {
        inflate(context, R.layout.automatic_trip_timeline, this)
    }

    fun setTripActions(actions: ArrayList<TripAction>) {
        tripActions = actions
        addTripActionsToTimeline()
    }

    private fun addTripActionsToTimeline() {
        addNowView()
        // Starts at index 0 on the first call; an empty list throws IndexOutOfBoundsException
        // here.
        lastAction = tripActions[lastActionPosition]
        addActionView(lastAction!!)
        lastDate.time = lastAction!!.date
        addTimelineViews()
    }

    // Advances minute by minute up to now, adding an action view when the next
    // action is reached and a line view for every other minute
    private fun addTimelineViews() {
        // This loop always adds at least one row. Example: with an action at 10:00:30 and now at
        // 10:02:10, it adds rows for 10:01:30 and 10:02:30 and then stops, so the last row can sit
        // up to a minute past now.
        while (true) {
            lastDate.add(Calendar.MINUTE, 1)
            if (tripActions.size > lastActionPosition+1) {
                // An action is reached only once its time is strictly before the advanced minute.
                // lastDate then jumps to that action's own date, so later minutes count from it,
                // and that step adds no line row.
                if (tripActions[lastActionPosition+1].getDateAsCalendar().before(lastDate)) {
                    lastAction = tripActions[++lastActionPosition]
                    lastDate.time = lastAction!!.date
                    addActionView(lastAction!!)
                }
                else
                    addLineView(lastAction!!)
            }
            else
                addLineView(lastAction!!)
            if (!lastDate.before(Calendar.getInstance()))
                break
        }
        // The scroll is posted so it runs after layout has measured the rows just added; scrolling
        // at once would use the old height.
        post {
            fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun addNowView() {
        nowView = TripTimelineNowView(context)
        findViewById<LinearLayout>(R.id.containerView).addView(nowView)
    }

    fun updateTimeline() {
        nowView.updateTime()
        // Because addTimelineViews always adds a row, this check keeps updateTimeline from adding
        // rows ahead of the current time.
        if (lastDate.before(Calendar.getInstance()))
            addTimelineViews()
    }

    /**
     * Leaves tripActions and lastActionPosition untouched, so addTimelineViews still checks the
     * list's next entry as well. It relies on the now view already being the last child.
     */
    fun addTripAction(tripAction: TripAction) {
        lastAction = tripAction
        lastDate.time = lastAction!!.date
        addActionView(lastAction!!)
    }

    // Inserted just before the "now" view, which stays the last child
    private fun addActionView(tripAction: TripAction) {
        val actionViewImage:Int? = actionViewImageHash[tripAction.pktType]
        actionViewImage?.let {
            val actionView = TripTimelineActionView(context)
            actionView.setContent(
                ArvUtils.convertDatetoHHMM(tripAction.date),
                it,
                tripAction
            )
            val containerView = findViewById<LinearLayout>(R.id.containerView)
            containerView.addView(actionView, containerView.childCount-1)
        }
    }

    private fun addLineView(lastTripAction: TripAction) {
        val lineViewColor = lineViewColorHash[lastTripAction.pktType]
        lineViewColor?.let {
            val lineView = TripTimelineLineView(context)
            lineView.setLineColor(ContextCompat.getColor(context, it))
            val containerView = findViewById<LinearLayout>(R.id.containerView)
            containerView.addView(lineView, containerView.childCount-1)
        }
    }

    /**
     * Both maps are keyed by pktType; an action whose type is in neither map adds no icon and no
     * line row, so its minutes leave no trace.
     */
    companion object {
        val actionViewImageHash = hashMapOf(
            "DRV+" to R.drawable.livetrip_timeline_start,
            "DRVP" to R.drawable.livetrip_timeline_pause,
            "DRVR" to R.drawable.livetrip_timeline_play
        )
        val lineViewColorHash = hashMapOf(
            "DRV+" to R.color.timelineMovingColor,
            "DRVP" to R.color.timelinePausedColor,
            "DRVR" to R.color.timelineMovingColor
        )
    }
}
