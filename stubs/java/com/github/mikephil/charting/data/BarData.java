// Stand-in for MPAndroidChart 3.0.3 (not served by Maven Central): only the members this app calls, written from its callers.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.List;

/** The data sets a BarChart draws, with the value text colour and the y range of their stacked bars. */
public class BarData {
    private final List<IBarDataSet> mDataSets;
    private int mValueTextColor = 0xff000000;
    private float mBarWidth = 0.85f;
    private float mYMax, mXMin, mXMax;

    public BarData(List<IBarDataSet> dataSets) {
        mDataSets = dataSets;
        notifyDataChanged();
    }

    public void setValueTextColor(int color) { mValueTextColor = color; }

    public int getValueTextColor() { return mValueTextColor; }

    public float getBarWidth() { return mBarWidth; }

    public int getDataSetCount() { return mDataSets.size(); }

    public IBarDataSet getDataSetByIndex(int index) { return mDataSets.get(index); }

    /** Recomputes the x range and the highest stack after the entries changed. */
    public void notifyDataChanged() {
        // Starting at 0, the highest stack is never below 0 and is 0 with no entries; the real
        // library starts from the lowest float instead.
        mYMax = 0f;
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        for (IBarDataSet set : mDataSets) {
            for (BarEntry e : set.getValues()) {
                mYMax = Math.max(mYMax, e.getY());
                mXMin = Math.min(mXMin, e.getX());
                mXMax = Math.max(mXMax, e.getX());
            }
        }
        if (mXMin > mXMax) { mXMin = 0f; mXMax = 0f; }
    }

    public float getYMax() { return mYMax; }

    public float getXMin() { return mXMin; }

    public float getXMax() { return mXMax; }
}
