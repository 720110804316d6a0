// Stand-in for StackedHorizontalProgressBar (nisrulz, not served): a horizontal ProgressBar whose secondary progress is drawn stacked after the primary.
package github.nisrulz.stackedhorizontalprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class StackedHorizontalProgressBar extends ProgressBar {

    private int maxValue;
    private int primaryProgress;

    public StackedHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    @Override
    public synchronized void setMax(int max) {
        maxValue = max;
        super.setMax(max);
    }

    @Override
    public synchronized void setProgress(int progress) {
        primaryProgress = Math.min(progress, maxValue);
        super.setProgress(primaryProgress);
    }

    /** The secondary part starts where the primary ends; together they never pass max. */
    @Override
    public synchronized void setSecondaryProgress(int secondaryProgress) {
        super.setSecondaryProgress(Math.min(primaryProgress + secondaryProgress, maxValue));
    }
}
