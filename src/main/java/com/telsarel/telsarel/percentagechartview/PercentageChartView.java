/*
 * A horizontal ProgressBar that shows a percentage from 0 to 100 and takes that percentage as a
 * float.
 */
package com.telsarel.telsarel.percentagechartview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The points cards' progress view: a horizontal bar filled to a percentage (0-100) of the way to
 * the next reward.
 */
public class PercentageChartView extends ProgressBar {

    public PercentageChartView(Context context, AttributeSet attrs) {
        // Passing the horizontal style attribute makes it draw as a bar, not as the default
        // spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 100, one progress step equals one percent.
        setMax(100);
    }

    /** Shows the given percentage, rounded to a whole one and kept within 0-100. */
    public void setProgress(float progress, boolean animate) {
        // Math.round turns 42.5 into 43, then ProgressBar's own setProgress(int, boolean) animates
        // the change when animate is true.
        setProgress(Math.round(progress), animate);
    }
}
