/*
 * Gson model of the this_week summary, with time spent, pages read and minutes per page, each
 * exposed read-only.
 */
package com.bramelia.android.profile.model;

import com.google.gson.annotations.SerializedName;

public class ThisWeek{

	@SerializedName("time_spent")
	private int timeSpent;

	@SerializedName("pages_read")
	private int pagesRead;

	/**
	 * A double, unlike the two integer counts, so fractional values survive decoding. Nothing here
	 * derives it from the other two fields.
	 */
	@SerializedName("minutes_per_page")
	private double minutesPerPage;

	public double getMinutesPerPage(){
		return minutesPerPage;
	}

	public int getPagesRead(){
		return pagesRead;
	}

	public int getTimeSpent(){
		return timeSpent;
	}

	@Override
	public String toString(){
		return 
			"ThisWeek{" + 
			"timeSpent=" + timeSpent +
                ", pagesRead=" + pagesRead +
                ", minutesPerPage=" + minutesPerPage +
                '}';
	}
}
