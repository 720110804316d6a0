// Stand-in for MPAndroidChart 2.x (not served): the line, grid and label switches of an axis.
package com.github.mikephil.charting.components;

public abstract class AxisBase {

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setGridLineWidth(float width) {
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }
}
