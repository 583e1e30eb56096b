/*
 * Stand-in for MPAndroidChart's pie chart, which no registry serves here, with what MainChartView
 * calls.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawIcons = true;
    private boolean drawValues = true;
    private float sliceSpace;
    private float selectionShift;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public void setDrawIcons(boolean drawIcons) {
        this.drawIcons = drawIcons;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /**
     * Stores the value as given, unlike MPAndroidChart, which clamps it to 0 to 20 dp and converts
     * it to pixels.
     */
    public void setSliceSpace(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }

    public float getSelectionShift() {
        return selectionShift;
    }

    public void setSelectionShift(float selectionShift) {
        this.selectionShift = selectionShift;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }
}
