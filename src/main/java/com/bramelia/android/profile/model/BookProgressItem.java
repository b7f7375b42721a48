package com.bramelia.android.profile.model;

import e.d.f.v.c_2;

/**
 * One entry of book_progress. Only img, percentage and title are read back, and the other fields
 * appear only in toString. percentage is parsed as a double, while completed and totalPages are
 * ints.
 */
public class BookProgressItem{

	@c_2("img")
	private String img;

	@c_2("author")
	private String author;

	@c_2("percentage")
	private double percentage;

	@c_2("isbn")
	private String isbn;

	@c_2("format")
	private String format;

	@c_2("publisher")
	private String publisher;

	@c_2("book_id")
	private int bookId;

	@c_2("completed")
	private int completed;

	@c_2("total_pages")
	private int totalPages;

	@c_2("title")
	private String title;

	@c_2("permalink")
	private String permalink;

	public String getImg(){
		return img;
	}

	public double getPercentage(){
		return percentage;
	}

	public String getTitle(){
		return title;
	}

	@Override
	public String toString(){
		return 
			"BookProgressItem{" + 
			"img = '" + img + '\'' +
			",author = '" + author + '\'' +
			",percentage = '" + percentage + '\'' +
			",isbn = '" + isbn + '\'' +
			",format = '" + format + '\'' +
			",publisher = '" + publisher + '\'' +
			",book_id = '" + bookId + '\'' +
			",completed = '" + completed + '\'' +
			",total_pages = '" + totalPages + '\'' +
			",title = '" + title + '\'' +
			",permalink = '" + permalink + '\'' +
			"}";
		}
}
