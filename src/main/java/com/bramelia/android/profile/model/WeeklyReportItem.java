package com.bramelia.android.profile.model;

import e.d.f.v.c_2;

/**
 * One week's progress. weekNo and progress are plain ints with no range check here.
 */
public class WeeklyReportItem{

	@c_2("week_no")
	private int weekNo;

	@c_2("progress")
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
