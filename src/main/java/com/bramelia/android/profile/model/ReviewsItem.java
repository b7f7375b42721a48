/*
 * Gson model of one review in the profile reply.
 */
package com.bramelia.android.profile.model;

import com.google.gson.annotations.SerializedName;

public class ReviewsItem {

	@SerializedName("review_date")
	private String reviewDate;

	/**
	 * The star rating stays a string exactly as delivered; nothing here converts it to a number.
	 */
	@SerializedName("star")
	private String star;

	@SerializedName("content")
	private String content;

	@SerializedName("review_title")
	private String reviewTitle;

	/**
	 * Only content and title have getters, and ReviewsAdapter binds these two into each row.
	 */
	public String getContent(){
		return content;
	}

	public String getReviewTitle(){
		return reviewTitle;
	}

	@Override
 	public String toString(){
		return 
			"ReviewsItem{" + 
			"review_date = '" + reviewDate + '\'' +
			",star = '" + star + '\'' + 
			",content = '" + content + '\'' +
			",review_title = '" + reviewTitle + '\'' + 
			"}";
		}
}
