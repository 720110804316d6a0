// Stand-in for MPAndroidChart 2.x (not served): the value axis; its maximum scales the bars.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class YAxis extends AxisBase {

    private float axisMaxValue = Float.NaN;

    public void setValueFormatter(ValueFormatter formatter) {
    }

    public void setAxisMaxValue(float max) {
        this.axisMaxValue = max;
    }

    /** NaN when not set. */
    public float getAxisMaxValue() {
        return axisMaxValue;
    }
}
