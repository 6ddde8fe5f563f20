// Stand-in for MPAndroidChart 3.0.3 (not served by Maven Central): only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** Axis settings the chart reads when drawing: a fixed minimum and the label formatter. */
public abstract class AxisBase extends ComponentBase {
    private float mAxisMinimum = 0f;
    private boolean mCustomAxisMin = false;
    private IAxisValueFormatter mValueFormatter;

    public float getAxisMinimum() { return mAxisMinimum; }

    public void setAxisMinimum(float min) { mAxisMinimum = min; mCustomAxisMin = true; }

    public boolean isAxisMinCustom() { return mCustomAxisMin; }

    /** Never null: without a formatter set, whole values show without decimals, others with one. */
    public IAxisValueFormatter getValueFormatter() {
        if (mValueFormatter == null) {
            // The real default formatter takes its number of decimals from the axis range instead.
            return (value, axis) -> value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
        }
        return mValueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter f) { mValueFormatter = f; }
}
