// Stand-in for MPAndroidChart 3.0.3 (not served by Maven Central): only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

/** A vertical axis (left or right of the bars). */
public class YAxis extends AxisBase {
    private boolean mDrawTopYLabelEntry = true;

    public boolean isDrawTopYLabelEntryEnabled() { return mDrawTopYLabelEntry; }

    public void setDrawTopYLabelEntry(boolean enabled) { mDrawTopYLabelEntry = enabled; }
}
