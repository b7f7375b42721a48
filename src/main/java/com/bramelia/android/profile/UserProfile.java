/*
 * Holds the profile chart's axis formatter, which maps bar positions on an axis to week names
 * taken from a list.
 */
package com.bramelia.android.profile;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/**
 * Chart helpers of the profile screen.
 */
public class UserProfile {

    /**
     * Labels the bar at x = i with weeks.get(i); an x outside the list gets no label.
     */
    public static class DateLabelFormatter extends ValueFormatter {
        private final List<String> weeks;

        public DateLabelFormatter(List<String> weeks) {
            this.weeks = weeks;
        }

        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            // Rounds to the nearest bar, so 2.6 gives index 3; a negative index or one at or past
            // the list's size gives an empty label.
            int index = Math.round(value);
            return index >= 0 && index < weeks.size() ? weeks.get(index) : "";
        }
    }
}
