// Stand-in for MPAndroidChart 2.x (not served): turns a value into its label.
package com.github.mikephil.charting.formatter;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
