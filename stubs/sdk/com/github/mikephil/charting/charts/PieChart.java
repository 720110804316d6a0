// Stand-in for MPAndroidChart 2.x (not served): draws the slices, the hole, the centre text and the legend plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private boolean usePercentValues;
    private boolean drawHole = true;
    private float holeRadius = 50f;
    private boolean drawCenterText = true;
    private CharSequence centerText = "";
    private float centerTextSize = 12f;
    private float rotationAngle = 270f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHole = enabled;
    }

    /**
     * No transparent circle is drawn around the hole in this stub, so its colour and radius
     * setters do nothing; MPAndroidChart draws one.
     */
    public void setTransparentCircleColor(int color) {
    }

    /** Percent of the pie radius. */
    public void setHoleRadius(float percent) {
        this.holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
        this.drawCenterText = enabled;
    }

    public void setRotationAngle(float angle) {
        this.rotationAngle = angle;
    }

    /**
     * This stub has no touch handling, so the pie never turns by drag whatever is passed, unlike
     * MPAndroidChart, where touch rotation is on unless disabled.
     */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text == null ? "" : text;
        invalidate();
    }

    public void setCenterTextSize(float size) {
        this.centerTextSize = size;
    }

    @Override
    protected void drawData(Canvas canvas, PieData data) {
        PieDataSet set = data.getDataSets().get(0);
        List<Entry> entries = set.getYVals();
        List<String> labels = data.getXVals();
        boolean legend = getLegend().isEnabled();
        float legendWidth = legend ? getWidth() / 3f : 0f;
        float size = Math.min(getWidth() - legendWidth, getHeight());
        float radius = size / 2f * 0.9f;
        float cx = (getWidth() - legendWidth) / 2f;
        float cy = getHeight() / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float total = 0f;
        for (Entry e : entries) {
            total += e.getVal();
        }
        paint.setTextAlign(Paint.Align.CENTER);
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float value = entries.get(i).getVal();
            float sweep = total > 0 ? 360f * value / total : 0f;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            if (data.isDrawValuesEnabled() && value > 0) {
                double mid = Math.toRadians(angle + sweep / 2f);
                float r = drawHole ? radius * (1f + holeRadius / 100f) / 2f : radius * 0.6f;
                paint.setColor(data.getValueTextColor());
                paint.setTextSize(sp(data.getValueTextSize()));
                canvas.drawText(data.formatValue(usePercentValues ? value * 100f / total : value),
                        cx + (float) (r * Math.cos(mid)), cy + (float) (r * Math.sin(mid)), paint);
            }
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }
        if (drawCenterText) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(sp(centerTextSize));
            String[] lines = centerText.toString().split("\n");
            float y = cy - (lines.length - 1) * paint.getTextSize() / 2f;
            for (String line : lines) {
                canvas.drawText(line, cx, y, paint);
                y += paint.getTextSize();
            }
        }
        if (legend) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(sp(getLegend().getTextSize()));
            float step = paint.getTextSize() * 1.5f;
            float x = getWidth() - legendWidth;
            float y = cy - (labels.size() - 1) * step / 2f;
            for (int i = 0; i < labels.size(); i++) {
                paint.setColor(set.getColor(i));
                canvas.drawRect(x, y - paint.getTextSize() * 0.8f, x + paint.getTextSize() * 0.8f, y, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(labels.get(i), x + paint.getTextSize(), y, paint);
                y += step;
            }
        }
    }
}
