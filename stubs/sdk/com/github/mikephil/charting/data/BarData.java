// Stand-in for MPAndroidChart 2.x (not served): the data of a bar chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals) {
        super(xVals);
    }
}
