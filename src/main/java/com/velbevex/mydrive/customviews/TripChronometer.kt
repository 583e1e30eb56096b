/*
 * A text view that shows the time elapsed since base, refreshed once a second by a
 * java.util.Timer. start replaces any running timer, stop cancels it, and resume restarts it only
 * if start was called before. Each tick formats the text off the main thread, then posts the text
 * and the listener call to the main looper.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.util.AttributeSet
import android.widget.RemoteViews
import androidx.appcompat.widget.AppCompatTextView
import com.velbevex.mydrive.ArvUtils
import java.util.Timer
import java.util.TimerTask

@RemoteViews.RemoteView
class TripChronometer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0) :
    AppCompatTextView(context, attrs, defStyle) {

    /**
     * Epoch milliseconds that the elapsed time is measured from; set to the construction time
     * until it is changed.
     */
    var base = 0L
    private var timer: Timer? = null
    /**
     * Set by start and never cleared, so calling resume after stop starts the timer again.
     */
    private var isStarted = false
    private var useDefaultFormat = false

    private var onChronometerListener : OnChronometerListener? = null

    init {
        base = System.currentTimeMillis()

        onTick(base)
    }

    fun setChronometerListener(listener : OnChronometerListener){
        onChronometerListener = listener
    }

    fun useDefaultFormat(value:Boolean){
        useDefaultFormat = value
    }

    private fun getTimerTask() : TimerTask {
        return object : TimerTask() {
            override fun run() {
                onTick(System.currentTimeMillis())
            }
        }
    }

    fun start(){
        timer?.cancel()
        timer = Timer()
        // The first tick comes after one second, then one follows every second; the
        // construction-time text stays until then.
        timer?.scheduleAtFixedRate(getTimerTask(),1000L,1000L)
        isStarted = true
    }

    fun resume(){
        if(isStarted) start()
    }

    fun stop(){
        timer?.cancel()
    }

    private fun onTick(now: Long){
        // Counts whole seconds only, e.g. 2500 ms gives 2; a base in the future gives 0, not a
        // negative time.
        var seconds = (now - base) / 1000
        if(seconds < 0) seconds = 0

        val text = when(useDefaultFormat){
            true -> {
                val timeVal = ArvUtils.getTimeValueFromMilliseconds(seconds * 1000)
                val secFormat = String.format("%02d:%02d:%02d",timeVal.hours,timeVal.minutes,timeVal.seconds)
                SpannableString(secFormat)
            }
            else -> ArvUtils.getSpannableTimeTextFromSeconds(seconds, null, context)
        }

        // The timer ticks on a background thread; update the view on the main thread
        Handler(Looper.getMainLooper()).post(Runnable {
            onChronometerListener?.onTick(seconds)

            setText(text)
        })
    }

    interface OnChronometerListener {
        fun onTick(passedTimeInSeconds:Long)
    }
}
