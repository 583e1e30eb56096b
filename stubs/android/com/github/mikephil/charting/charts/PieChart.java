/*
 * Stand-in for MPAndroidChart's pie chart, which no registry serves here, with what MainChartView
 * calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * Draws the data set's slices in their colours clockwise from the top, with the hole in the middle
 * and the centre text in it.
 */
public class PieChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private CharSequence centerText = "";
    private float holeRadius = 50f;
    private boolean drawCenterText = true;
    private boolean rotationEnabled = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here, so values are never turned into percentages, unlike MPAndroidChart, which
     * switches them to percent.
     */
    public void setUsePercentValues(boolean usePercentValues) {
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Ignored here; MPAndroidChart adds these offsets around the chart.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    /** The hole's radius in percent of the pie's. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /**
     * Ignored here, so no transparent circle is drawn, unlike in MPAndroidChart.
     */
    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    /**
     * Ignored here; this stub never draws entry labels, which MPAndroidChart draws when enabled.
     */
    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setCenterTextSize(float sizeDp) {
        textPaint.setTextSize(sizeDp * getResources().getDisplayMetrics().density);
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Selects the given slices; null selects none. */
    public void highlightValues(Object[] highlights) {
        // The argument is ignored and nothing is marked, unlike MPAndroidChart, which highlights
        // the given entries.
        invalidate();
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        RectF pie = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        if (data != null) {
            PieDataSet set = data.getDataSet();
            List<PieEntry> entries = set.getEntries();
            float total = 0;
            for (PieEntry entry : entries) {
                total += entry.getValue();
            }
            float start = -90;
            for (int i = 0; i < entries.size() && total > 0; i++) {
                float sweep = 360 * entries.get(i).getValue() / total;
                paint.setColor(set.getColors().isEmpty() ? Color.GRAY : set.getColors().get(i % set.getColors().size()));
                canvas.drawArc(pie, start, Math.max(0, sweep - set.getSliceSpace()), true, paint);
                start += sweep;
            }
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(pie.centerX(), pie.centerY(), size / 2 * holeRadius / 100, paint);
        if (drawCenterText && centerText.length() > 0) {
            int width = (int) (size * holeRadius / 100);
            StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), textPaint, Math.max(1, width))
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            canvas.save();
            canvas.translate(pie.centerX() - width / 2f, pie.centerY() - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
