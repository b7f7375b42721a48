package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Legend: the data set labels under a chart. */
public class Legend extends ComponentBase {
}
