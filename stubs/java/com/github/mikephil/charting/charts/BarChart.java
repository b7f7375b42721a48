package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's BarChart (com.github.PhilJay:MPAndroidChart, served by no registry
 * here): a plain view that keeps the data and axes it is given and draws simple bars, the x labels
 * from the x axis formatter, the left axis grid and the legend.
 */
public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * The right axis is kept but never drawn in this stub, whereas MPAndroidChart draws it unless
     * it is disabled.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private boolean fitBars;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * The description is ignored here, whereas MPAndroidChart draws its text in a corner of the
     * chart.
     */
    public void setDescription(Description description) {
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        // This redraws at once here, whereas MPAndroidChart only recalculates and needs
        // invalidate() before it redraws.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 1f;
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        float half = fitBars ? data.getBarWidth() / 2f : 0.5f;
        minX -= half;
        maxX += half;
        float line = paint.getTextSize() * 1.5f;
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? paint.measureText(String.valueOf((int) maxY)) + line / 2 : 0);
        float top = getPaddingTop() + line / 2;
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom() - line - (legend.isEnabled() ? line : 0);
        if (right <= left || bottom <= top) {
            return;
        }
        float xScale = (right - left) / (maxX - minX);
        float yScale = (bottom - top) / maxY;
        if (axisLeft.isEnabled()) {
            // This stub always draws three grid lines, at 0, at half the top and at the top,
            // whereas MPAndroidChart picks its own label count, six by default.
            for (int step = 0; step <= 2; step++) {
                float value = maxY * step / 2f;
                float y = bottom - value * yScale;
                paint.setColor(axisLeft.getGridColor());
                canvas.drawLine(left, y, right, y, paint);
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(String.valueOf((int) value), getPaddingLeft(), y + paint.getTextSize() / 3, paint);
            }
        }
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float cx = left + (e.getX() - minX) * xScale;
                float w = data.getBarWidth() * xScale / 2f;
                paint.setColor(set.getColor());
                canvas.drawRect(cx - w, bottom - e.getY() * yScale, cx + w, bottom, paint);
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(String.valueOf(e.getY()), cx - w, bottom - e.getY() * yScale - 4, paint);
                }
                if (xAxis.isEnabled()) {
                    String label = xAxis.getValueFormatter().getAxisLabel(e.getX(), xAxis);
                    paint.setColor(xAxis.getTextColor());
                    canvas.drawText(label, cx - paint.measureText(label) / 2, bottom + line * 0.8f, paint);
                }
            }
        }
        if (legend.isEnabled()) {
            float x = left;
            for (BarDataSet set : data.getDataSets()) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, bottom + line * 1.2f, x + line / 2, bottom + line * 1.7f, paint);
                paint.setColor(legend.getTextColor());
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x + line * 0.7f, bottom + line * 1.7f, paint);
                x += line + paint.measureText(label) + line;
            }
        }
    }
}
