// Stand-in for MPAndroidChart 3.0.3 (not served by Maven Central): only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

/** Legend settings; sizes are in dp like the real library. */
public class Legend extends ComponentBase {
    public enum LegendPosition {
        BELOW_CHART_LEFT, BELOW_CHART_RIGHT, BELOW_CHART_CENTER,
        ABOVE_CHART_LEFT, ABOVE_CHART_RIGHT, ABOVE_CHART_CENTER
    }

    private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;
    private float mFormSize = 8f;
    private float mFormToTextSpace = 5f;
    private float mXEntrySpace = 6f;

    public LegendPosition getPosition() { return mPosition; }

    public void setPosition(LegendPosition pos) { mPosition = pos; }

    public float getFormSize() { return mFormSize; }

    public void setFormSize(float size) { mFormSize = size; }

    public float getFormToTextSpace() { return mFormToTextSpace; }

    public void setFormToTextSpace(float space) { mFormToTextSpace = space; }

    public float getXEntrySpace() { return mXEntrySpace; }

    public void setXEntrySpace(float space) { mXEntrySpace = space; }
}
