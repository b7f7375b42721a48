/*
 * A package-private record of one bookmark action, shaped for a Firestore document: app, book id,
 * user id and the Bookmark itself. The constructor stamps event_timestamp with the device clock,
 * while server_timestatmp is left null for Firestore to fill. The public no-argument constructor
 * and getter/setter pairs let Firestore map documents to and from this class, and @Keep keeps it
 * through code shrinking.
 */
package com.bramelia.android.reader.Models;

import androidx.annotation.Keep;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

@Keep
class BookmarkEvent {
    private String app;
    private String book_id;
    private Timestamp event_timestamp;
    /**
     * Firestore replaces this with server time on write only when the field is null, so setting it
     * on the client makes that value be written instead.
     */
    @ServerTimestamp
    private Timestamp server_timestatmp;
    private String user_id;
    private Bookmark bookmark;

    public BookmarkEvent() {
    }

    BookmarkEvent(String app, String book_id, String user_id, Bookmark bookmark) {
        this.app = app;
        this.book_id = book_id;
        // Device time at construction, so it can differ from the server timestamp filled in on
        // write.
        this.event_timestamp = new Timestamp(new Date());
        this.user_id = user_id;
        this.bookmark = bookmark;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public Timestamp getEvent_timestamp() {
        return event_timestamp;
    }

    public void setEvent_timestamp(Timestamp event_timestamp) {
        this.event_timestamp = event_timestamp;
    }

    public Timestamp getServer_timestatmp() {
        return server_timestatmp;
    }

    public void setServer_timestatmp(Timestamp server_timestatmp) {
        this.server_timestatmp = server_timestatmp;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Bookmark getBookmark() {
        return bookmark;
    }

    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    public String toString() {
        return "BookmarkEvent{" +
               "app='" + app + '\'' +
               ", book_id='" + book_id + '\'' +
               ", event_timestamp=" + event_timestamp +
               ", server_timestatmp=" + server_timestatmp +
               ", user_id='" + user_id + '\'' +
               ", bookmark=" + bookmark +
               '}';
    }
}
