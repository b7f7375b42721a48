/*
 * Gson model of one book_progress entry in the profile reply, holding a book's reading progress
 * and catalog details.
 */
package com.bramelia.android.profile.model;

import com.google.gson.annotations.SerializedName;

public class BookProgressItem{

	@SerializedName("img")
	private String img;

	@SerializedName("author")
	private String author;

	/**
	 * Decoded as a double, so fractional values from the JSON are kept. A key missing from the
	 * JSON leaves numbers at 0 and strings at null.
	 */
	@SerializedName("percentage")
	private double percentage;

	@SerializedName("isbn")
	private String isbn;

	@SerializedName("format")
	private String format;

	@SerializedName("publisher")
	private String publisher;

	@SerializedName("book_id")
	private int bookId;

	@SerializedName("completed")
	private int completed;

	@SerializedName("total_pages")
	private int totalPages;

	@SerializedName("title")
	private String title;

	@SerializedName("permalink")
	private String permalink;

	/**
	 * Only image, percentage and title are exposed; the other fields are read only by toString.
	 */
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
		// Labels use the JSON key names and every value is quoted, numbers included, for example
		// percentage = '42.5'.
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
