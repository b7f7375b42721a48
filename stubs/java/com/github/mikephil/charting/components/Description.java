package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Description: a chart's caption (null shows none). */
public class Description extends ComponentBase {
}
