// Stand-in for MPAndroidChart 3.0.3 (not served by Maven Central): only the members this app calls, written from its callers.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import java.util.List;

/** What the chart reads from a bar data set when drawing it. */
public interface IBarDataSet {
    String getLabel();

    List<BarEntry> getValues();

    /** Colour of stack segment (or of the bar, when not stacked) at the given index, repeating the colours. */
    int getColor(int index);

    String[] getStackLabels();

    /** The largest number of stacked values in one entry. */
    int getStackSize();
}
