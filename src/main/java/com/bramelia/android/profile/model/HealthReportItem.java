/*
 * Gson model of one health_report entry, holding a date, a flip count and a progress value.
 */
package com.bramelia.android.profile.model;

import com.google.gson.annotations.SerializedName;

public class HealthReportItem{

	/**
	 * Kept as the raw string from the JSON; nothing here parses it.
	 */
	@SerializedName("date")
	private String date;

	@SerializedName("flips")
	private int flips;

	@SerializedName("progress")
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
