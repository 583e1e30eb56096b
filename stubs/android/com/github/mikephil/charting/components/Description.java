/*
 * Stand-in for MPAndroidChart's pie chart, which no registry serves here, with what MainChartView
 * calls.
 */
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
