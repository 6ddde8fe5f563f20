// Stand-in for MPAndroidChart 3.0.3 (not served by Maven Central): only the members this app calls, written from its callers.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.ArrayList;
import java.util.List;

/** A list of bar entries with a label, colours (one per stack segment) and stack labels for the legend. */
public class BarDataSet implements IBarDataSet {
    private List<BarEntry> mValues;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<>();
    private String[] mStackLabels = new String[] { "Stack" };

    public BarDataSet(List<BarEntry> yVals, String label) {
        mValues = yVals;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    @Override public String getLabel() { return mLabel; }

    @Override public List<BarEntry> getValues() { return mValues; }

    public void setValues(List<BarEntry> values) { mValues = values; }

    public void setColors(List<Integer> colors) { mColors = colors; }

    @Override public int getColor(int index) { return mColors.get(index % mColors.size()); }

    @Override public String[] getStackLabels() { return mStackLabels; }

    public void setStackLabels(String[] labels) { mStackLabels = labels; }

    @Override public int getStackSize() {
        int size = 1;
        for (BarEntry e : mValues) size = Math.max(size, e.getYVals() == null ? 1 : e.getYVals().length);
        return size;
    }
}
