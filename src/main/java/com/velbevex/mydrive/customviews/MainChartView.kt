/*
 * Shows a pie chart of trips by type, with a list of legend rows and a total in the chart's hole.
 * init sets the chart's fixed look once, and each setData call rebuilds the rows, slices and
 * colors from a TripSummary and then redraws. showProgress and hideProgress only toggle the
 * progress bar and leave the chart data alone.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.graphics.Color
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.velbevex.mydrive.ArvUtils
import com.velbevex.mydrive.R
import com.velbevex.mydrive.rest.model.TripSummary
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import kotlinx.android.synthetic.main.main_chart_view.view.*

class MainChartView : RelativeLayout {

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
        inflate(context,R.layout.main_chart_view,this)

        // Styles the chart: hole radius 70, no transparent ring, no description, legend or entry
        // labels, no rotation, and center text size 40.
        mainPieChart.setUsePercentValues(false)
        mainPieChart.description.isEnabled = false
        mainPieChart.setExtraOffsets(0f,0f,0f,0f)
        mainPieChart.holeRadius = 70f
        mainPieChart.setTransparentCircleRadius(0f)
        mainPieChart.setDrawCenterText(true)
        mainPieChart.setDrawEntryLabels(false)
        mainPieChart.legend.isEnabled = false
        mainPieChart.setCenterTextSize(40f)
        mainPieChart.isRotationEnabled = false
    }

    fun showProgress(){
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress(){
        progressBar.visibility = View.GONE
    }

    fun setData(tripSummary: TripSummary){
        val entries = ArrayList<PieEntry>()
        val colors = ArrayList<Int>()
        var totalCount = 0
        // Rows from an earlier call are removed so that repeated calls do not stack rows.
        tripCountContainerView.removeAllViews()

        // tripSummaryItems must be non-null here, since it is read with !!.
        for(item in tripSummary.tripSummaryItems!!){
            val resource = ArvUtils.getTripTypeResource(item.type)
            // Items whose type has no resource are skipped entirely and add no slice, color, row
            // or count to the total.
            resource?.let{
                entries.add(PieEntry(item.count.toFloat(),context.getString(resource.textResourceId)))
                // entries and colors grow together, so the color at each index belongs to the
                // slice at the same index.
                colors.add(ContextCompat.getColor(context,resource.colorResourceId))
                totalCount += item.count

                val view = MainChartListItemView(context)
                view.setValues(resource,item.count)

                tripCountContainerView.addView(view)
            }
        }

        // The last row has no divider below it
        tripCountContainerView.getChildAt(tripCountContainerView.childCount-1).apply {
            (this as MainChartListItemView?)?.dividerVisibility(View.GONE)
        }

        val dataSet = PieDataSet(entries,"")
        dataSet.setDrawIcons(false)
        dataSet.setDrawValues(false)
        dataSet.sliceSpace = 3f
        dataSet.selectionShift = 5f

        dataSet.colors = colors

        val pieData = PieData(dataSet)
        pieData.setValueTextSize(11f)
        pieData.setValueTextColor(Color.WHITE)

        mainPieChart.data = pieData
        // Clears any slice highlight left over from earlier data.
        mainPieChart.highlightValues(null)

        val addonText = context.getString(R.string.commonTrip)
        // The center shows the summed count of kept items above the trip word, e.g. counts 3 and 5
        // give "8", a line break, then R.string.commonTrip.
        val centerText = SpannableString(totalCount.toString() + "\n" + addonText)
        centerText.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0, centerText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Resizes only the trip word part, using the factor 0.5f passed to ArvUtils.
        ArvUtils.increaseFontSizeSpannable(centerText,addonText,0.5f)

        mainPieChart.centerText = centerText
        mainPieChart.invalidate()
    }
}
