/*
 * Builds one review from a JSON object: user id, title, content, the reviewer's full name, a
 * numeric star rating and a display-ready date. Every key is required, so a missing key, an
 * unparsable rating or a malformed date makes the constructor throw.
 */
package com.bramelia.android.booklist.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Review {
	private String userId;
	private String title;
	private String content;
	private String fullName;
	private Float rating;
	private String date;

	public Review(JSONObject obj) throws ParseException, JSONException {
		this.userId = obj.getString("user_id");
		this.title = obj.getString("title");
		this.content = obj.getString("content");
		this.fullName = obj.getString("fullname");
		// The rating comes in as a string: "4.5" gives 4.5f. Non-numeric text throws
		// NumberFormatException, which is unchecked and not declared.
		this.rating = Float.parseFloat(obj.getString("star"));
		
		// The server's "yyyy-MM-dd HH:mm:ss" value is reformatted as English month name, two-digit
		// day and year, and the time is dropped. Locale.ENGLISH keeps month names English whatever
		// the device locale.
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH); 
		this.date = formatter.format((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).parse(obj.getString("review_date")));
	}

	public String getContent() {
		return content;
	}

	public Float getRating() {
		return rating;
	}

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getUserId() {
		return userId;
	}

	public String getFullName() {
		return fullName;
	}
}
