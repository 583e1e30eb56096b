/*
 * Lets the user pick a date range from a popup menu on a text view and reports it as a start and
 * end Date. A menu tap either opens a SlyCalendarDialog for a custom range or fills both calendars
 * from a preset interval counted back from now. Both paths store the range in startDate and
 * endDate, notify the listener, and set the trigger's text. The selectedStartDate and
 * selectedEndDate getters read those same calendars, so they always return the last range chosen.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.velbevex.mydrive.ArvUtils
import com.velbevex.mydrive.R
import com.pranavpandey.android.dynamic.toasts.DynamicToast
import java.util.Calendar
import java.util.Date
import ru.slybeaver.slycalendarview.SlyCalendarDialog

class DateSelectorView(context: Context, triggerTextView: TextView, listener: DateSelectedListener, fm: FragmentManager) :
    SlyCalendarDialog.Callback {

    /**
     * Both calendars start as the current moment, so the getters return a valid Date before any
     * choice is made.
     */
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    private val context: Context = context
    private val triggerTextView: TextView = triggerTextView
    private var dateSelectedListener : DateSelectedListener = listener

    init {
        startDate = Calendar.getInstance()
        endDate = Calendar.getInstance()

        // The popup menu is built anew on each tap of the trigger view; only the trigger view and
        // the FragmentManager passed in are needed to show it.
        triggerTextView.setOnClickListener { _ ->
            val menu = PopupMenu(context, triggerTextView)
            menu.menuInflater.inflate(R.menu.date_selection_menu, menu.menu)
            menu.gravity = Gravity.RIGHT
            menu.setOnMenuItemClickListener { item ->
                triggerTextView.text = item!!.title
                if (item.itemId == R.id.history_detailed) {
                    // This object is the dialog's callback, so the picked range comes back through
                    // onDataSelected or onCancelled.
                    SlyCalendarDialog()
                        .setSingle(false)
                        .setCallback(this)
                        .setHeaderColor(ContextCompat.getColor(context, R.color.commonBlue))
                        .show(fm, "SELECTOR_TAG")
                } else {
                    selectDefinedIntervalDate(item.itemId)
                }
                // Returning true marks the menu click as handled.
                true
            }
            menu.show()
        }
    }

    override fun onDataSelected(firstDate: Calendar?, secondDate: Calendar?, hours: Int, minutes: Int) {
        // The fields take the choice only when both dates are given, so a range with a missing
        // date keeps the previous one and the getters keep working.
        if (firstDate != null && secondDate != null) {
            startDate = firstDate
            endDate = secondDate
            dateSelectedListener.onDateSelected(startDate!!.time, endDate!!.time)
            // The two dates go on separate lines, each formatted by
            // ArvUtils.convertDateToDMYString.
            triggerTextView.text = "${ArvUtils.convertDateToDMYString(startDate!!.time)}\n${ArvUtils.convertDateToDMYString(endDate!!.time)}"
        } else {
            DynamicToast.makeError(context, context.getString(R.string.selectDateInterval)).show()
        }
    }

    /**
     * Cancelling the dialog changes nothing, so the range and text from the previous choice stay.
     * The trigger still shows the custom-range menu title set on tap.
     */
    override fun onCancelled() {

    }

    val selectedStartDate get() = startDate!!.time

    val selectedEndDate get() = endDate!!.time

    /**
     * selectDefinedIntervalDate does not touch the trigger text, so the caption is set here
     * afterwards.
     */
    fun selectDefaultDate() {
        selectDefinedIntervalDate(R.id.history_today)
        triggerTextView.text = context.getString(R.string.vehicleHistorySelectionToday)
    }

    /**
     * Always replaces both calendars with new instances set to now, then adjusts them for the
     * chosen item. An unknown id leaves start and end both at the current moment and still
     * notifies the listener.
     */
    private fun selectDefinedIntervalDate(selectedItemId: Int) {
        val today = Calendar.getInstance()
        startDate = Calendar.getInstance()
        endDate = Calendar.getInstance()
        val todayYear = today.get(Calendar.YEAR)
        val todayMonth = today.get(Calendar.MONTH)
        val todayDay = today.get(Calendar.DAY_OF_MONTH)
        val todayHour = today.get(Calendar.HOUR_OF_DAY)
        val todayMinute = today.get(Calendar.MINUTE)

        // Except for "yesterday", each interval ends at the current hour and minute. The
        // five-argument Calendar.set leaves seconds and milliseconds as they were at creation.
        when (selectedItemId) {
            R.id.history_today -> {
                // After dateSelected callback, null's checked with if (startDate != null && endDate != null)
                startDate!!.set(todayYear, todayMonth, todayDay, 0, 0)
                endDate!!.set(todayYear, todayMonth, todayDay, todayHour, todayMinute)
            }
            R.id.history_yesterday_and_today -> {
                startDate!!.add(Calendar.DATE, -1)
                startDate!!.set(Calendar.HOUR_OF_DAY, 0); startDate!!.set(Calendar.MINUTE, 0); startDate!!.set(
                    Calendar.SECOND,
                    0
                )
                endDate!!.set(todayYear, todayMonth, todayDay, todayHour, todayMinute)
            }
            R.id.history_threeday -> {
                // Example: if now is the 15th at 14:30, the start moves back two days to the 13th
                // at 00:00:00 and the end is the 15th at 14:30. That covers three calendar days
                // counting today.
                startDate!!.add(Calendar.DATE, -2)
                startDate!!.set(Calendar.HOUR_OF_DAY, 0); startDate!!.set(Calendar.MINUTE, 0); startDate!!.set(
                    Calendar.SECOND,
                    0
                )
                endDate!!.set(todayYear, todayMonth, todayDay, todayHour, todayMinute)
            }
            R.id.history_fourday -> {
                startDate!!.add(Calendar.DATE, -3)
                startDate!!.set(Calendar.HOUR_OF_DAY, 0); startDate!!.set(Calendar.MINUTE, 0); startDate!!.set(
                    Calendar.SECOND,
                    0
                )
                endDate!!.set(todayYear, todayMonth, todayDay, todayHour, todayMinute)
            }
            R.id.history_fiveday -> {
                startDate!!.add(Calendar.DATE, -4)
                startDate!!.set(Calendar.HOUR_OF_DAY, 0); startDate!!.set(Calendar.MINUTE, 0); startDate!!.set(
                    Calendar.SECOND,
                    0
                )
                endDate!!.set(todayYear, todayMonth, todayDay, todayHour, todayMinute)
            }
            R.id.history_sixday -> {
                startDate!!.add(Calendar.DATE, -5)
                startDate!!.set(Calendar.HOUR_OF_DAY, 0); startDate!!.set(Calendar.MINUTE, 0); startDate!!.set(
                    Calendar.SECOND,
                    0
                )
                endDate!!.set(todayYear, todayMonth, todayDay, todayHour, todayMinute)
            }
            // Example: if now is the 15th at 14:30, the start is the 14th at 00:00:00 and the end
            // is the 15th at 00:00:00, covering exactly the previous day.
            R.id.history_yesterday -> {
                startDate!!.add(Calendar.DATE, -1)
                startDate!!.set(Calendar.HOUR_OF_DAY, 0); startDate!!.set(Calendar.MINUTE, 0); startDate!!.set(
                    Calendar.SECOND,
                    0
                )
                endDate!!.set(Calendar.HOUR_OF_DAY, 0); endDate!!.set(Calendar.MINUTE, 0); endDate!!.set(
                    Calendar.SECOND,
                    0
                )
            }
        }

        // The listener is told on every preset choice, including the one made by
        // selectDefaultDate.
        dateSelectedListener.onDateSelected(startDate!!.time, endDate!!.time)
    }

    interface DateSelectedListener {
        fun onDateSelected(startDate: Date, endDate: Date)
    }
}
