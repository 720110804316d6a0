// Stand-in for MPAndroidChart 2.x (not served): draws one labelled horizontal bar per entry plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class HorizontalBarChart extends Chart<BarData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    /**
     * The count is ignored here, so values are drawn however many bars there are; MPAndroidChart
     * stops drawing values once more entries than this are visible.
     */
    public void setMaxVisibleValueCount(int count) {
    }

    /**
     * Ignored: this stub has no touch handling, while MPAndroidChart supports zoom gestures.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    protected void drawData(Canvas canvas, BarData data) {
        List<String> labels = data.getXVals();
        int rows = labels.size();
        if (rows == 0) {
            return;
        }
        float max = axisLeft.getAxisMaxValue();
        if (Float.isNaN(max)) {
            max = 0f;
            for (BarDataSet set : data.getDataSets()) {
                for (BarEntry e : set.getYVals()) {
                    max = Math.max(max, e.getVal());
                }
            }
        }
        float rowHeight = getHeight() / (float) rows;
        float left = getWidth() * 0.35f;
        float width = getWidth() * 0.5f;
        paint.setTextSize(sp(data.getValueTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < rows; i++) {
            paint.setColor(Color.BLACK);
            String[] lines = labels.get(i).split("\n");
            float y = i * rowHeight + (rowHeight - (lines.length - 1) * paint.getTextSize()) / 2f;
            for (String line : lines) {
                canvas.drawText(line, 4f, y, paint);
                y += paint.getTextSize();
            }
        }
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getYVals()) {
                float top = e.getXIndex() * rowHeight + rowHeight * 0.1f;
                float length = max > 0 ? width * Math.min(e.getVal(), max) / max : 0f;
                paint.setColor(set.getColor(e.getXIndex()));
                canvas.drawRect(left, top, left + length, top + rowHeight * 0.8f, paint);
                if (data.isDrawValuesEnabled()) {
                    paint.setColor(data.getValueTextColor());
                    canvas.drawText(data.formatValue(e.getVal()), left + length + 4f,
                            top + rowHeight * 0.4f + paint.getTextSize() / 2f, paint);
                }
            }
        }
    }
}
