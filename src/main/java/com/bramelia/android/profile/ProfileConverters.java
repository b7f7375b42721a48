/*
 * Pairs of methods turn profile lists and objects into JSON text and back, through one shared
 * Gson, and Date into epoch milliseconds and back. Each pair must stay symmetric: whatever a
 * toString method writes, its string-to method must read back into the same type. The generic
 * helpers do the null checks, so no method ever passes null to Gson.
 */
package com.bramelia.android.profile;

import com.bramelia.android.profile.model.Badge;
import com.bramelia.android.profile.model.BookProgressItem;
import com.bramelia.android.profile.model.HealthReportItem;
import com.bramelia.android.profile.model.ReviewsItem;
import com.bramelia.android.profile.model.ThisWeek;
import com.bramelia.android.profile.model.WeeklyReportItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Turns the profile's lists and objects into JSON text for profile_table and back, and dates into
 * milliseconds. Null stays null both ways.
 */
public class ProfileConverters {
    /**
     * Gson can be used from several threads, so one static instance serves every converter.
     */
    private static final Gson gson = new Gson();

    private static String toJson(Object value) {
        return value == null ? null : gson.toJson(value);
    }

    /**
     * The Type decides what Gson builds; the result is cast to T unchecked, so the caller's
     * declared type must match it.
     */
    private static <T> T fromJson(String value, Type type) {
        return value == null ? null : gson.fromJson(value, type);
    }

    public String reviewsToString(List<ReviewsItem> value) {
        // An empty list is written as [] and read back as an empty list, not null.
        return toJson(value);
    }

    public List<ReviewsItem> stringToReviews(String value) {
        // The anonymous TypeToken keeps the element type; with a plain List.class Gson would fill
        // the list with maps instead of ReviewsItem objects.
        return fromJson(value, new TypeToken<List<ReviewsItem>>() {}.getType());
    }

    public String bookProgressToString(List<BookProgressItem> value) {
        return toJson(value);
    }

    public List<BookProgressItem> stringToBookProgress(String value) {
        return fromJson(value, new TypeToken<List<BookProgressItem>>() {}.getType());
    }

    public String weeklyReportToString(List<WeeklyReportItem> value) {
        return toJson(value);
    }

    public List<WeeklyReportItem> stringToWeeklyReport(String value) {
        return fromJson(value, new TypeToken<List<WeeklyReportItem>>() {}.getType());
    }

    public String healthReportToString(List<HealthReportItem> value) {
        return toJson(value);
    }

    public List<HealthReportItem> stringToHealthReport(String value) {
        return fromJson(value, new TypeToken<List<HealthReportItem>>() {}.getType());
    }

    public String badgeToString(Badge value) {
        return toJson(value);
    }

    public Badge stringToBadge(String value) {
        // A plain class literal is enough here, as Badge has no type parameters to lose.
        return fromJson(value, Badge.class);
    }

    public String thisWeekToString(ThisWeek value) {
        return toJson(value);
    }

    public ThisWeek stringToThisWeek(String value) {
        return fromJson(value, ThisWeek.class);
    }

    public Long dateToTimestamp(Date value) {
        // Milliseconds since the epoch; the epoch itself gives 0. The boxed Long lets a null date
        // pass through as null.
        return value == null ? null : value.getTime();
    }

    public Date timestampToDate(Long value) {
        // The inverse of dateToTimestamp, so a stored value round-trips to an equal Date.
        return value == null ? null : new Date(value);
    }
}
