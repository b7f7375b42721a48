package com.bramelia.android.profile.model;

import e.d.f.v.c_2;

/**
 * minutesPerPage is parsed as its own value, not derived here, so it need not equal timeSpent
 * divided by pagesRead.
 */
public class ThisWeek{

	@c_2("time_spent")
	private int timeSpent;

	@c_2("pages_read")
	private int pagesRead;

	@c_2("minutes_per_page")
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
