package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart's AxisBase: an axis with a grid colour and a label formatter.
 */
public abstract class AxisBase extends ComponentBase {

    private int gridColor = Color.GRAY;
    private ValueFormatter valueFormatter = new ValueFormatter() {
    };

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
