// Stand-in for MPAndroidChart 3.0.3 (not served by Maven Central): only the members this app calls, written from its callers.
package com.github.mikephil.charting.data;

/** One bar at position x, stacked from the given values (bottom first); its y is their sum. */
public class BarEntry {
    private final float mX;
    private final float[] mYVals;

    public BarEntry(float x, float[] vals) {
        mX = x;
        mYVals = vals;
    }

    public float getX() { return mX; }

    public float[] getYVals() { return mYVals; }

    public float getY() {
        float sum = 0f;
        if (mYVals != null) for (float v : mYVals) sum += v;
        return sum;
    }
}
