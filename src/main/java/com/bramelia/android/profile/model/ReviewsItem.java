package com.bramelia.android.profile.model;

import e.d.f.v.c_2;

/**
 * ReviewsAdapter reads only the title and the content. star is held as a string, so any arithmetic
 * on it needs parsing first.
 */
public class ReviewsItem {

	@c_2("review_date")
	private String reviewDate;

	@c_2("star")
	private String star;

	@c_2("content")
	private String content;

	@c_2("review_title")
	private String reviewTitle;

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
