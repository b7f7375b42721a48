/*
 * Holds one book's metadata and the on-disk locations of its content and cover. It can be built in
 * three ways: from plain values, from a server JSON object, or by importing a local PDF or EPUB.
 * The JSON and import paths both put the content at <external app
 * dir>/<md5(username)>/<md5(bookId)> and the cover at <external app dir>/<bookId>, so those two
 * paths must stay in step. Equality and hashing use only the book id, ignoring case, and the
 * format, source and shared strings drive the isPdf, isDigimag, isSiteload and isShared checks.
 */
package com.bramelia.android.booklist.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.artifex.mupdfdemo.MuPDFCore;
import com.bramelia.android.DimenRes;
import com.bramelia.android.account.Account;
import com.bramelia.android.reader.Models.EpubBook;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Book {

	private String bookId;
	private String title;
	private String author;
	private String publisher;
	private String isbn;
	private String synopsis;
	private String coverUrl;
	private String source;
	private String borrowedTo;
	private String format;
	private String libId;
	private String shared;

	private File file;
	private File coverFile;

	/**
	 * Values are stored as given, except that coverS3Url becomes the cover URL and categoryId is
	 * kept as the source.
	 */
	public Book(String bookId, String title, String author, String publisher,
			String isbn, String synopsis, String coverImgUrl, String coverS3Url,
			String categoryId, String beaconId, String borrwdFrom,
			String borrwdTo, String epubType, String language, String share,
			File file, File coverFile) {
		super();
		this.bookId = bookId;
		this.title = title;
		this.author = author;
		this.publisher = publisher;
		this.isbn = isbn;
		this.synopsis = synopsis;
		this.setCoverUrl(coverS3Url);
		this.source = categoryId;
		this.borrowedTo = borrwdTo;
		this.setFormat(epubType);
		this.setLanguage(language);
		this.shared = share;
		
		this.file = file;
		this.coverFile = coverFile;
	}

	// parser
	public Book(Context context, Account account, JSONObject obj)
			throws JSONException {
		// book_id and title are required: if either is missing, getString throws a JSONException
		// out of the constructor. Each later key is caught on its own and falls back to a default.
		this.bookId = obj.getString("book_id");
		this.title = obj.getString("title");
		try {
			this.author = obj.getString("a_name");
		} catch (Exception e) {
			this.author = "";
		}
		try {
			this.publisher = obj.getString("p_name");
		} catch (Exception e) {
			this.publisher = "";
		}
		try {
			this.isbn = obj.getString("isbn");
		} catch (Exception e) {
			this.isbn = "";
		}
		try {
			this.synopsis = obj.getString("synopsis");
		} catch (Exception e) {
			this.synopsis = "";
		}
		try {
			obj.getString("cover_img");
		} catch (Exception e) {

		}
		try {
			this.setCoverUrl(obj.getString("s3_cover"));
		} catch (Exception e) {
			this.setCoverUrl("");
		}
		try {
			this.source = obj.getString("category_id");
		} catch (Exception e) {
			this.source = "";
		}
		try {
			obj.getString("beacon_id");
		} catch (Exception e) {

		}
		try {
			obj.getString("borrowed_from");
		} catch (Exception e) {

		}
		try {
			this.borrowedTo = obj.getString("borrowed_to");
		} catch (Exception e) {
			this.borrowedTo = "";
		}
		try {
			this.setFormat(obj.getString("epub_type"));
		} catch (Exception e) {
			this.setFormat("");
		}
		try {
			this.setLanguage(obj.getString("language"));
		} catch (Exception e) {
			this.setLanguage("");
		}
		try {
			// A missing share key defaults to "N", so isShared returns false for such books.
			this.shared = obj.getString("share");
		} catch (Exception e) {
			this.shared = "N";
		}
		try {
			// With no lib_id the field stays null, so callers of getLibId must allow null.
			this.libId = obj.getString("lib_id");
		} catch (Exception e) {

		}
		try {
			// The content lives under a per-account folder named by md5 of the username, in an
			// entry named by md5 of the book id; any exception here leaves file null.
			file = new File(AppUtils.getExternalAppDir(context)
					.getAbsolutePath()
					+ File.separator
					+ AppUtils.md5(account.username),
					AppUtils.md5(getBookId()));
		} catch (Exception e) {

		}
		try {
			// The cover is named by the raw book id, directly in the app directory and outside the
			// per-account folder.
			coverFile = new File(AppUtils.getExternalAppDir(context),
					getBookId());
		} catch (Exception e) {

		}

	}

	public Book(Context context, Account account, String filePath)
			throws Exception {

		String format = "";

		// Takes the text from the last dot on, for example ".pdf" from "/books/My-Book_v2.pdf". A
		// path with no dot makes substring(-1) throw.
		String fileExtension = filePath.substring(filePath.lastIndexOf("."));

		File bookFile = new File(filePath);

		String time = System.currentTimeMillis() + "";
		// Hashing the name together with the current millis gives each import its own id, so
		// importing the same file twice makes two books.
		this.bookId = AppUtils.md5(bookFile.getName() + time);
		file = new File(AppUtils.getExternalAppDir(context).getAbsolutePath()
				+ File.separator + AppUtils.md5(account.username),
				AppUtils.md5(getBookId()));
		coverFile = new File(AppUtils.getExternalAppDir(context), getBookId());

		if (fileExtension.equalsIgnoreCase(".pdf")) {
			// The PDF is copied as one file; its first page is then rendered at the list cover
			// size and saved as the cover PNG.
			AppUtils.copyFile(bookFile, getFile());
			// cover image
			MuPDFCore muPDFCore = new MuPDFCore(context, Uri.decode(filePath));
			Bitmap bitmap = muPDFCore.thumbOfFirstPage(
					(int) context.getResources().getDimension(
							DimenRes.booklist_cover_width),
					(int) context.getResources().getDimension(
							DimenRes.booklist_cover_height));
			// try-with-resources closes the stream even if compress throws.
			try (OutputStream out = new FileOutputStream(getCoverFile())) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			}

			// Every ".pdf" is removed in any case, then dashes and underscores become spaces:
			// "My-Book_v2.PDF" becomes "My Book v2".
			this.title = bookFile.getName().replaceAll("(?i)\\.pdf", "").replace("-", " ").replace("_"," ");
			this.author = "";
			this.publisher = "";
			this.isbn = "";
			this.synopsis = "";
			this.setCoverUrl("");
			this.source = "siteload";
			this.shared = "N";
			// The literal string "null" is stored here, not a null reference.
			this.borrowedTo = "null";

			format = "pdf";
		} else if (fileExtension.equalsIgnoreCase(".epub")) {
			// An EPUB is unzipped, so its content path is a directory rather than one file as it
			// is for a PDF. EpubBook then reads title, author, publisher and ISBN from that
			// directory.
			AppUtils.unzip(filePath, getFile().getAbsolutePath());
			EpubBook mEpubBook = new EpubBook(context, getFile()
					.getAbsolutePath(), account, null);
			// An EPUB need not have a cover; then none is copied.
			if (mEpubBook.getCoverFile() != null) AppUtils.copyFile(mEpubBook.getCoverFile(), getCoverFile());

			this.title = mEpubBook.getTitle();
			this.author = mEpubBook.getAuthor();
			this.publisher = mEpubBook.getPublisher();
			this.isbn = mEpubBook.getIsbn();
			this.synopsis = "";
			this.setCoverUrl("");
			this.source = "siteload";
			this.shared = "N";
			this.borrowedTo = "null";

			format = "epub";

		} else {
			// Any other extension throws before anything is copied or unzipped, so no files are
			// left behind.
			throw new Exception("Not supported book format");
		}
		// The format is set only after one of the two import branches has finished.
		this.setFormat(format);
	}

	public String getAuthor() {
		return author;
	}

	public String getBookId() {
		return bookId;
	}

	public String getBorrowedTo() {
		return borrowedTo;
	}

	public File getCoverFile() {
		return coverFile;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public File getFile() {
		return file;
	}

	public String getFileKey(Context context, Account account) {
		// Passes the book id and the username joined to the book id to PreferenceUtils.getString;
		// user "ann" with id "b1" gives "annb1".
		return PreferenceUtils.getString(context, getBookId(), account.username
				+ getBookId());
	}

	public String getFormat() {
		return format;
	}

	public String getIsbn() {
		return isbn;
	}

	public String getLibId() {
		return libId;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getSource() {
		return source;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public String getTitle() {
		return title;
	}

	public boolean isDigimag() {
		return getFormat().equalsIgnoreCase("digimag");
	}

	public boolean isSiteload() {
		// This is a case-sensitive match on "siteload", the source the import constructor sets.
		return getSource().equals("siteload");
	}

	public boolean isPdf() {
		return getFormat().equalsIgnoreCase("pdf");
	}
	
	public boolean isShared() {
		// Only "Y" or "y" counts as shared; "N", "" and any other value give false.
		if (shared.equalsIgnoreCase("Y")) {
			return true;
		}
		else{
			return false;			
		}
	}

	@Override
	public boolean equals(Object o) {
		// Ids are compared ignoring case. Any non-Book falls through to Object.equals, which
		// compares identity and so is false.
		if (o instanceof Book) {
			return ((Book) o).getBookId().equalsIgnoreCase(this.getBookId());
		}
		return super.equals(o);
	}

	/**
	 * Locale.ROOT keeps the lowercasing the same whatever the device language is.
	 */
	@Override
	public int hashCode() {
		// Equal books have ids that differ at most in case, so they hash alike.
		return getBookId().toLowerCase(Locale.ROOT).hashCode();
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setLanguage(String language) {
		// language is not stored
	}
	

	@Override
	public String toString() {
		return getTitle();
	}

}
