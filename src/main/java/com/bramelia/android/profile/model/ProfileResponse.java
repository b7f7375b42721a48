/*
 * Carries the full user profile, both as Gson decodes it from the user_profile reply and as the
 * repository reads it back from the local database by user id. Nested objects and lists (reviews,
 * book progress, weekly and health reports, badge and the this_week summary) map to the other
 * model classes in this package. Every field has both a getter and a setter, including
 * lastRefresh, which is not tied to a snake_case JSON key.
 */
package com.bramelia.android.profile.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class ProfileResponse {
    /**
     * Gson leaves any key missing from the reply at its default, so a missing counter reads as 0
     * and a missing list or object reads as null. A reply without reviews, for example, makes
     * getReviews return null.
     */
    @SerializedName("id")
    private int id;

    /**
     * Today's, this month's and lifetime page reads are separate integers taken from the reply;
     * nothing here checks that they agree with each other.
     */
    @SerializedName("today_page_reads")
    private int todayPageReads;

    @SerializedName("reviews")
    private List<ReviewsItem> reviews;

    @SerializedName("lifetime_page_reads")
    private int lifetimePageReads;

    @SerializedName("book_progress")
    private List<BookProgressItem> bookProgress;

    /**
     * This is the photo string from the profile reply. The picture endpoint returns its own photo
     * value in ProfilePictureResponse.
     */
    @SerializedName("photo")
    private String photo;

    @SerializedName("weekly_report")
    private List<WeeklyReportItem> weeklyReport;

    @SerializedName("health_report")
    private List<HealthReportItem> healthReport;

    /**
     * A single badge object, decoded into Badge.
     */
    @SerializedName("badge")
    private Badge badge;

    @SerializedName("fullname")
    private String fullname;

    @SerializedName("email")
    private String email;

    @SerializedName("username")
    private String username;

    @SerializedName("month_page_reads")
    private int monthPageReads;

    @SerializedName("this_week")
    private ThisWeek thisWeek;

    private Date lastRefresh;

    public Badge getBadge(){
        return badge;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBadge(Badge badge) {
        this.badge = badge;
    }

    public void setThisWeek(ThisWeek thisWeek) {
        this.thisWeek = thisWeek;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLastRefresh(Date lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public void setBookProgress(List<BookProgressItem> bookProgress) {
        this.bookProgress = bookProgress;
    }

    public List<BookProgressItem> getBookProgress(){
        return bookProgress;
    }

    public void setLifetimePageReads(int lifetimePageReads) {
        this.lifetimePageReads = lifetimePageReads;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setHealthReport(List<HealthReportItem> healthReport) {
        this.healthReport = healthReport;
    }

    public String getEmail() {
        return email;
    }

    public void setMonthPageReads(int monthPageReads) {
        this.monthPageReads = monthPageReads;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setReviews(List<ReviewsItem> reviews) {
        this.reviews = reviews;
    }

    public String getFullname(){
        return fullname;
    }

    public void setTodayPageReads(int todayPageReads) {
        this.todayPageReads = todayPageReads;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setWeeklyReport(List<WeeklyReportItem> weeklyReport) {
        this.weeklyReport = weeklyReport;
    }

    public List<HealthReportItem> getHealthReport(){
        return healthReport;
    }

    public int getId(){
        return id;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public int getLifetimePageReads(){
        return lifetimePageReads;
    }

    public int getMonthPageReads(){
        return monthPageReads;
    }

    public String getPhoto(){
        return photo;
    }

    public List<ReviewsItem> getReviews(){
        return reviews;
    }

    public ThisWeek getThisWeek(){
        return thisWeek;
    }

    public int getTodayPageReads(){
        return todayPageReads;
    }

    public String getUsername(){
        return username;
    }

    public List<WeeklyReportItem> getWeeklyReport(){
        return weeklyReport;
    }

    /**
     * Lists print through their items' own toString, so the output nests, for example
     * reviews=[ReviewsItem{...}], and null fields print as null.
     */
    @Override
    public String toString(){
        return
                "ProfileResponse{" +
                        "todayPageReads=" + todayPageReads +
                        ", reviews=" + reviews +
                        ", lifetimePageReads=" + lifetimePageReads +
                        ", bookProgress=" + bookProgress +
                        ", photo='" + photo + '\'' +
                        ", weeklyReport=" + weeklyReport +
                        ", healthReport=" + healthReport +
                        ", badge=" + badge +
                        ", id=" + id +
                        ", fullname='" + fullname + '\'' +
                        ", email='" + email + '\'' +
                        ", username='" + username + '\'' +
                        ", monthPageReads=" + monthPageReads +
                        ", thisWeek=" + thisWeek +
                        ", lastRefresh=" + lastRefresh +
                '}';
    }
}
