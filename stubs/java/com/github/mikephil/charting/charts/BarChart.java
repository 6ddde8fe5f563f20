// Stand-in for MPAndroidChart 3.0.3 (not served by Maven Central): only the members this app calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the BarData's data sets as (stacked) bars in their colours, y labels on the enabled axes,
 * x labels from the x axis' value formatter and a legend of the stack labels. No zoom, touch or
 * animation.
 */
public class BarChart extends View {
    private BarData mData;
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final XAxis mXAxis = new XAxis();
    private final Legend mLegend = new Legend();
    private int mMaxVisibleCount = 100;
    /**
     * mPinchZoom and mHighlightFullBar are stored but never read, because this stub has no touch
     * handling; in MPAndroidChart they control two-finger scaling of both axes and whether a tap
     * highlights the whole stacked bar.
     */
    private boolean mPinchZoom, mDrawGridBackground, mDrawBarShadow, mHighlightFullBar, mFitBars;
    private boolean mDrawValueAboveBar = true;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) { this(context, null); }

    public BarChart(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public BarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setMaxVisibleValueCount(int count) { mMaxVisibleCount = count; }

    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }

    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }

    public void setDrawBarShadow(boolean enabled) { mDrawBarShadow = enabled; }

    public void setDrawValueAboveBar(boolean enabled) { mDrawValueAboveBar = enabled; }

    public void setHighlightFullBarEnabled(boolean enabled) { mHighlightFullBar = enabled; }

    /** Pads the x range by half a bar width on both sides so the outer bars are not cut. */
    public void setFitBars(boolean enabled) { mFitBars = enabled; }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public XAxis getXAxis() { return mXAxis; }

    public Legend getLegend() { return mLegend; }

    public BarData getData() { return mData; }

    public void setData(BarData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        if (mData != null) mData.notifyDataChanged();
        invalidate();
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setTextSize(dp(10f));
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null || mData.getDataSetCount() == 0) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float textH = mPaint.getFontSpacing();

        // y range: from the fixed minimum (or 0) up to a round value above the highest stack
        float yMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : 0f;
        float step = niceStep((Math.max(mData.getYMax(), yMin + 1f) - yMin) / 5f);
        // The y range ends at the first tick at or above the highest stack, with no extra
        // headroom; MPAndroidChart's YAxis adds 10 percent space on top by default. For example, a
        // highest stack of 23 gives a step of 5 and ticks of 5, so the axis ends at 25.
        int ticks = Math.max(1, (int) Math.ceil((mData.getYMax() - yMin) / step));
        float yMax = yMin + ticks * step;
        // x range
        float pad = mFitBars ? mData.getBarWidth() / 2f : 0f;
        float xMin = mData.getXMin() - pad, xMax = mData.getXMax() + pad;
        if (xMax - xMin < 1f) { xMin -= 0.5f; xMax += 0.5f; }

        // legend entries: one per stack segment of a stacked set, else the set's label
        List<String> legendLabels = new ArrayList<>();
        List<Integer> legendColors = new ArrayList<>();
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            String[] labels = set.getStackLabels();
            if (set.getStackSize() > 1) {
                for (int i = 0; i < set.getStackSize(); i++) {
                    legendLabels.add(labels != null && i < labels.length ? labels[i] : "");
                    legendColors.add(set.getColor(i));
                }
            } else {
                legendLabels.add(set.getLabel());
                legendColors.add(set.getColor(0));
            }
        }
        boolean legendBelow = mLegend.getPosition().name().startsWith("BELOW");
        float legendH = mLegend.isEnabled() ? Math.max(dp(mLegend.getFormSize()), textH) + dp(6f) : 0f;
        XAxis.XAxisPosition xPos = mXAxis.getPosition();
        boolean xTop = xPos == XAxis.XAxisPosition.TOP || xPos == XAxis.XAxisPosition.TOP_INSIDE || xPos == XAxis.XAxisPosition.BOTH_SIDED;
        boolean xBottom = !xTop || xPos == XAxis.XAxisPosition.BOTH_SIDED;
        float xLabelH = mXAxis.isEnabled() ? textH + dp(4f) : 0f;
        float labelW = mPaint.measureText(formatValue(yMax)) + dp(8f);
        RectF content = new RectF(
                mAxisLeft.isEnabled() ? labelW : dp(6f),
                dp(6f) + (xTop ? xLabelH : 0f) + (legendBelow ? 0f : legendH),
                getWidth() - (mAxisRight.isEnabled() ? labelW : dp(6f)),
                getHeight() - dp(4f) - (xBottom ? xLabelH : 0f) - (legendBelow ? legendH : 0f));
        if (content.width() <= 0 || content.height() <= 0) return;
        float sx = content.width() / (xMax - xMin), sy = content.height() / (yMax - yMin);

        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }
        // horizontal grid lines and y labels
        for (int i = 0; i <= ticks; i++) {
            float v = yMin + i * step, y = content.bottom - (v - yMin) * sy;
            mPaint.setColor(Color.rgb(220, 220, 220));
            canvas.drawLine(content.left, y, content.right, y, mPaint);
            // The left axis' top-label flag also hides the right axis' top label here, while in
            // MPAndroidChart each YAxis reads its own setDrawTopYLabelEntry setting.
            if (i == ticks && !mAxisLeft.isDrawTopYLabelEntryEnabled()) continue;
            mPaint.setColor(Color.DKGRAY);
            if (mAxisLeft.isEnabled()) {
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(mAxisLeft.getValueFormatter().getFormattedValue(v, mAxisLeft), content.left - dp(4f), y + textH / 3f, mPaint);
            }
            if (mAxisRight.isEnabled()) {
                mPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(mAxisRight.getValueFormatter().getFormattedValue(v, mAxisRight), content.right + dp(4f), y + textH / 3f, mPaint);
            }
        }

        // bars, stacked from the bottom, each segment in its colour, with its value inside
        canvas.save();
        canvas.clipRect(content);
        int entryCount = 0;
        for (int s = 0; s < mData.getDataSetCount(); s++) entryCount += mData.getDataSetByIndex(s).getValues().size();
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (BarEntry e : set.getValues()) {
                float left = content.left + (e.getX() - mData.getBarWidth() / 2f - xMin) * sx;
                float right = left + mData.getBarWidth() * sx;
                float[] vals = e.getYVals() != null ? e.getYVals() : new float[] { e.getY() };
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, content.top, right, content.bottom, mPaint);
                }
                float base = 0f;
                for (int i = 0; i < vals.length; i++) {
                    float bottom = content.bottom - (base - yMin) * sy;
                    float top = content.bottom - (base + vals[i] - yMin) * sy;
                    mPaint.setColor(set.getColor(i));
                    canvas.drawRect(left, top, right, bottom, mPaint);
                    if (entryCount <= mMaxVisibleCount) {
                        mPaint.setColor(mData.getValueTextColor());
                        float ty = mDrawValueAboveBar && vals.length == 1 ? top - dp(3f) : (top + bottom) / 2f + textH / 3f;
                        canvas.drawText(formatValue(vals[i]), (left + right) / 2f, ty, mPaint);
                    }
                    base += vals[i];
                }
            }
        }
        canvas.restore();

        // axis lines and x labels at the whole x positions
        mPaint.setColor(Color.GRAY);
        if (xBottom) canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mPaint);
        if (xTop) canvas.drawLine(content.left, content.top, content.right, content.top, mPaint);
        if (mAxisLeft.isEnabled()) canvas.drawLine(content.left, content.top, content.left, content.bottom, mPaint);
        if (mAxisRight.isEnabled()) canvas.drawLine(content.right, content.top, content.right, content.bottom, mPaint);
        // Vertical grid lines are never drawn here, although MPAndroidChart's XAxis draws them by
        // default. Labels go only at whole x values, spaced so that no more than about ten appear.
        if (mXAxis.isEnabled()) {
            mPaint.setColor(Color.DKGRAY);
            int first = (int) Math.ceil(xMin), last = (int) Math.floor(xMax);
            int every = Math.max(1, (last - first + 1) / 10 + 1);
            for (int x = first; x <= last; x += every) {
                String label = mXAxis.getValueFormatter().getFormattedValue(x, mXAxis);
                float cx = content.left + (x - xMin) * sx;
                if (xBottom) canvas.drawText(label, cx, content.bottom + textH, mPaint);
                if (xTop) canvas.drawText(label, cx, content.top - dp(4f), mPaint);
            }
        }

        // legend: a square of each colour followed by its label
        if (mLegend.isEnabled() && !legendLabels.isEmpty()) {
            float form = dp(mLegend.getFormSize()), gap = dp(mLegend.getFormToTextSpace()), space = dp(mLegend.getXEntrySpace());
            float total = 0f;
            for (String l : legendLabels) total += form + gap + mPaint.measureText(l) + space;
            total -= space;
            String pos = mLegend.getPosition().name();
            float x = pos.endsWith("CENTER") ? (getWidth() - total) / 2f : pos.endsWith("RIGHT") ? content.right - total : content.left;
            float cy = legendBelow ? getHeight() - dp(4f) - legendH / 2f : dp(3f) + legendH / 2f;
            mPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < legendLabels.size(); i++) {
                mPaint.setColor(legendColors.get(i));
                canvas.drawRect(x, cy - form / 2f, x + form, cy + form / 2f, mPaint);
                x += form + gap;
                mPaint.setColor(Color.BLACK);
                canvas.drawText(legendLabels.get(i), x, cy + textH / 3f, mPaint);
                x += mPaint.measureText(legendLabels.get(i)) + space;
            }
        }
    }

    private static String formatValue(float v) {
        return v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format("%.1f", v);
    }

    /** 1, 2 or 5 times a power of ten, at least the given raw step. */
    private static float niceStep(float raw) {
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / mag;
        return (float) ((n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * mag);
    }
}
