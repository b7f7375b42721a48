package com.bramelia.android.profile.model;

import e.d.f.v.c_2;

/**
 * date is kept as the raw string and never parsed here. flips has no getter and appears only in
 * toString.
 */
public class HealthReportItem{

	@c_2("date")
	private String date;

	@c_2("flips")
	private int flips;

	@c_2("progress")
	private int progress;

	public String getDate(){
		return date;
	}

	public int getProgress(){
		return progress;
	}

	@Override
	public String toString(){
		return 
			"HealthReportItem{" + 
			"date = '" + date + '\'' +
			",flips = '" + flips + '\'' +
			",progress = '" + progress + '\'' +
			"}";
		}
}
