/*
 * Gson model of one weekly_report entry, pairing a week number with a progress value. Both are
 * read-only and default to 0 when the key is missing.
 */
package com.bramelia.android.profile.model;

import com.google.gson.annotations.SerializedName;

public class WeeklyReportItem{

	@SerializedName("week_no")
	private int weekNo;

	@SerializedName("progress")
	private int progress;

	public int getProgress(){
		return progress;
	}

	public int getWeekNo(){
		return weekNo;
	}

	@Override
	public String toString(){
		return 
			"WeeklyReportItem{" + 
			"weekNo=" + weekNo +
                ", progress=" + progress +
                '}';
	}
}
