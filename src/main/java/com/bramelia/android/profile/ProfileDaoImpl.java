/*
 * Stores and reads the cached user profile in the profile_table SQLite table through Room. Each
 * write goes through saveProfile, which runs the insertion adapter's INSERT OR REPLACE inside a
 * transaction. Before binding, structured fields (reviews, book progress, weekly and health
 * reports, badge, this-week data) become strings through ProfileConverters, and lastRefresh
 * becomes a Long. Reads run a SELECT and rebuild a ProfileResponse column by column through the
 * same converter. profileForDate does this once, bounded by freshness, and liveProfile returns
 * LiveData that re-runs the query whenever profile_table is written.
 */
package com.bramelia.android.profile;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.bramelia.android.profile.model.ProfileResponse;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Date;
import java.util.concurrent.Callable;

public final class ProfileDaoImpl  implements ProfileDao {

  /**
   * Supplies the transactions, cursors and invalidation tracker for every operation here, and is
   * the database the adapter statements are built against.
   */
  private final RoomDatabase database;

  /**
   * Created once in the constructor and reused for every saveProfile call, which rebinds all
   * fifteen placeholders each time.
   */
  private final EntityInsertionAdapter<ProfileResponse> insertionAdapter;

  /**
   * One converter instance serves the insert binding and both read paths, so a value written
   * through an xToString method is read back by the matching stringToX method.
   */
  private final ProfileConverters typeConverter = new ProfileConverters();

  /**
   * Only builds the insert adapter against the given database; nothing touches the database until
   * a DAO method runs.
   */
  public ProfileDaoImpl(RoomDatabase __db) {
    this.database = __db;

    this.insertionAdapter = new EntityInsertionAdapter<ProfileResponse>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder numbers used in bind: todayPageReads is 1,
        // id is 9 and lastRefresh is 15. OR REPLACE makes a write that conflicts with an existing
        // row replace it instead of failing.
        return  "INSERT OR REPLACE INTO `profile_table` (`todayPageReads`,`reviews`,`lifetimePageReads`,`bookProgress`,`photo`,`weeklyReport`,`healthReport`,`badge`,`id`,`fullname`,`email`,`username`,`monthPageReads`,`thisWeek`,`lastRefresh`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProfileResponse value) {
        // Int getters are bound directly. Every object-valued field is checked first and bound as
        // SQL NULL when absent, because a null string cannot be passed to bindString.
        stmt.bindLong(1, value.getTodayPageReads());
        // Converter output for reviews; a null result is stored as NULL, not as an empty string.
        final String _tmp=  typeConverter.reviewsToString(value.getReviews());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.getLifetimePageReads());
        final String _tmp_1=  typeConverter.bookProgressToString(value.getBookProgress());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        if (value.getPhoto() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPhoto());
        }
        final String _tmp_2=  typeConverter.weeklyReportToString(value.getWeeklyReport());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        final String _tmp_3=  typeConverter.healthReportToString(value.getHealthReport());
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_3);
        }
        final String _tmp_4=  typeConverter.badgeToString(value.getBadge());
        if (_tmp_4 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_4);
        }
        // Position 9 is id, matching its place in the column list above.
        stmt.bindLong(9, value.getId());
        if (value.getFullname() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getFullname());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getEmail());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUsername());
        }
        stmt.bindLong(13, value.getMonthPageReads());
        final String _tmp_5=  typeConverter.thisWeekToString(value.getThisWeek());
        if (_tmp_5 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_5);
        }
        // The date is converted to a Long first. A null lastRefresh is stored as NULL, and
        // profileForDate's comparison never matches NULL, so such a row is never returned as
        // fresh.
        final Long _tmp_6=  typeConverter.dateToTimestamp(value.getLastRefresh());
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, _tmp_6);
        }
      }
    };
    // Delete and update adapters are created but never stored, so they bind nothing
    new EntityDeletionOrUpdateAdapter<ProfileResponse>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `profile_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProfileResponse value) {
      }
    };
    new EntityDeletionOrUpdateAdapter<ProfileResponse>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `profile_table` SET `todayPageReads` = ?,`reviews` = ?,`lifetimePageReads` = ?,`bookProgress` = ?,`photo` = ?,`weeklyReport` = ?,`healthReport` = ?,`badge` = ?,`id` = ?,`fullname` = ?,`email` = ?,`username` = ?,`monthPageReads` = ?,`thisWeek` = ?,`lastRefresh` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProfileResponse value) {
      }
    };
  }

  @Override
  public void saveProfile(final ProfileResponse profileResponse) {
    // Room check that throws when this blocking call is made inside a suspending transaction.
    database.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back, so a partial row is never kept.
    database.beginTransaction();
    try {
      insertionAdapter.insert(profileResponse);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public ProfileResponse profileForDate(int uid, Date date) {
    // Returns the user's row only if it was refreshed after the given date; a stale row, a missing
    // row or a NULL lastRefresh all give null. For example, with date set to one hour ago, a row
    // saved two hours ago is skipped and one saved ten minutes ago is returned.
    final String _sql= "SELECT * FROM profile_table WHERE id = ? AND lastRefresh > ? LIMIT 1";
    // Taken from Room's shared query pool with two argument slots, and handed back in the finally
    // block once the cursor is closed.
    final RoomSQLiteQuery _statement= RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex= 1;
    _statement.bindLong(_argIndex, uid);
    _argIndex= 2;
    final Long _tmp=  typeConverter.dateToTimestamp(date);
    // A null date binds NULL, and lastRefresh > NULL is never true, so the lookup then always
    // returns null.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    database.assertNotSuspendingTransaction();
    // Runs synchronously on the calling thread. false means the cursor is not copied into memory
    // first, and no cancellation signal is passed.
    final Cursor _cursor=  DBUtil.query(database, _statement, false, null);
    try {
      // Indexes are looked up by name, so the SELECT * column order does not matter, and a missing
      // column throws instead of reading the wrong one.
      final int _cursorIndexOfTodayPageReads= CursorUtil.getColumnIndexOrThrow(_cursor, "todayPageReads");
      final int _cursorIndexOfReviews= CursorUtil.getColumnIndexOrThrow(_cursor, "reviews");
      final int _cursorIndexOfLifetimePageReads= CursorUtil.getColumnIndexOrThrow(_cursor, "lifetimePageReads");
      final int _cursorIndexOfBookProgress= CursorUtil.getColumnIndexOrThrow(_cursor, "bookProgress");
      final int _cursorIndexOfPhoto= CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
      final int _cursorIndexOfWeeklyReport= CursorUtil.getColumnIndexOrThrow(_cursor, "weeklyReport");
      final int _cursorIndexOfHealthReport= CursorUtil.getColumnIndexOrThrow(_cursor, "healthReport");
      final int _cursorIndexOfBadge= CursorUtil.getColumnIndexOrThrow(_cursor, "badge");
      final int _cursorIndexOfId= CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFullname= CursorUtil.getColumnIndexOrThrow(_cursor, "fullname");
      final int _cursorIndexOfEmail= CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfUsername= CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfMonthPageReads= CursorUtil.getColumnIndexOrThrow(_cursor, "monthPageReads");
      final int _cursorIndexOfThisWeek= CursorUtil.getColumnIndexOrThrow(_cursor, "thisWeek");
      final int _cursorIndexOfLastRefresh= CursorUtil.getColumnIndexOrThrow(_cursor, "lastRefresh");
      final ProfileResponse _result;
      // Only the first row is read, and LIMIT 1 means there is at most one.
      if (_cursor.moveToFirst()) {
        _result = new ProfileResponse();
        // getInt returns 0 for a NULL column, so a NULL count reads as 0.
        _result.setTodayPageReads(_cursor.getInt(_cursorIndexOfTodayPageReads));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfReviews);
        _result.setReviews(typeConverter.stringToReviews(_tmp_1));
        _result.setLifetimePageReads(_cursor.getInt(_cursorIndexOfLifetimePageReads));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfBookProgress);
        _result.setBookProgress(typeConverter.stringToBookProgress(_tmp_2));
        _result.setPhoto(_cursor.getString(_cursorIndexOfPhoto));
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfWeeklyReport);
        _result.setWeeklyReport(typeConverter.stringToWeeklyReport(_tmp_3));
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfHealthReport);
        _result.setHealthReport(typeConverter.stringToHealthReport(_tmp_4));
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfBadge);
        _result.setBadge(typeConverter.stringToBadge(_tmp_5));
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        _result.setFullname(_cursor.getString(_cursorIndexOfFullname));
        _result.setEmail(_cursor.getString(_cursorIndexOfEmail));
        _result.setUsername(_cursor.getString(_cursorIndexOfUsername));
        _result.setMonthPageReads(_cursor.getInt(_cursorIndexOfMonthPageReads));
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfThisWeek);
        _result.setThisWeek(typeConverter.stringToThisWeek(_tmp_6));
        final Long _tmp_7;
        // lastRefresh is checked for NULL explicitly because getLong would return 0, and the
        // converter would then build a date from 0 instead of leaving it null.
        if (_cursor.isNull(_cursorIndexOfLastRefresh)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getLong(_cursorIndexOfLastRefresh);
        }
        _result.setLastRefresh(typeConverter.timestampToDate(_tmp_7));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<ProfileResponse> liveProfile(int uid) {
    // No LIMIT here, but only the first matching row is read below.
    final String _sql= "SELECT * FROM profile_table WHERE id = ?";
    // This statement lives as long as the returned LiveData. It is reused on every re-query and
    // released only in finalize.
    final RoomSQLiteQuery _statement= RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex= 1;
    _statement.bindLong(_argIndex, uid);
    // The callable re-runs on Room's query executor each time profile_table is written while the
    // LiveData is observed; false means it is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"profile_table"}, false, new Callable<ProfileResponse>() {
      @Override
      public ProfileResponse call() throws Exception {
        final Cursor _cursor=  DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfTodayPageReads= CursorUtil.getColumnIndexOrThrow(_cursor, "todayPageReads");
          final int _cursorIndexOfReviews= CursorUtil.getColumnIndexOrThrow(_cursor, "reviews");
          final int _cursorIndexOfLifetimePageReads= CursorUtil.getColumnIndexOrThrow(_cursor, "lifetimePageReads");
          final int _cursorIndexOfBookProgress= CursorUtil.getColumnIndexOrThrow(_cursor, "bookProgress");
          final int _cursorIndexOfPhoto= CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
          final int _cursorIndexOfWeeklyReport= CursorUtil.getColumnIndexOrThrow(_cursor, "weeklyReport");
          final int _cursorIndexOfHealthReport= CursorUtil.getColumnIndexOrThrow(_cursor, "healthReport");
          final int _cursorIndexOfBadge= CursorUtil.getColumnIndexOrThrow(_cursor, "badge");
          final int _cursorIndexOfId= CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFullname= CursorUtil.getColumnIndexOrThrow(_cursor, "fullname");
          final int _cursorIndexOfEmail= CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfUsername= CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfMonthPageReads= CursorUtil.getColumnIndexOrThrow(_cursor, "monthPageReads");
          final int _cursorIndexOfThisWeek= CursorUtil.getColumnIndexOrThrow(_cursor, "thisWeek");
          final int _cursorIndexOfLastRefresh= CursorUtil.getColumnIndexOrThrow(_cursor, "lastRefresh");
          final ProfileResponse _result;
          // Same column-by-column mapping as profileForDate. An absent user emits null, which
          // observers must handle.
          if (_cursor.moveToFirst()) {
            _result = new ProfileResponse();
            _result.setTodayPageReads(_cursor.getInt(_cursorIndexOfTodayPageReads));
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfReviews);
            _result.setReviews(typeConverter.stringToReviews(_tmp));
            _result.setLifetimePageReads(_cursor.getInt(_cursorIndexOfLifetimePageReads));
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfBookProgress);
            _result.setBookProgress(typeConverter.stringToBookProgress(_tmp_1));
            _result.setPhoto(_cursor.getString(_cursorIndexOfPhoto));
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfWeeklyReport);
            _result.setWeeklyReport(typeConverter.stringToWeeklyReport(_tmp_2));
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfHealthReport);
            _result.setHealthReport(typeConverter.stringToHealthReport(_tmp_3));
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfBadge);
            _result.setBadge(typeConverter.stringToBadge(_tmp_4));
            _result.setId(_cursor.getInt(_cursorIndexOfId));
            _result.setFullname(_cursor.getString(_cursorIndexOfFullname));
            _result.setEmail(_cursor.getString(_cursorIndexOfEmail));
            _result.setUsername(_cursor.getString(_cursorIndexOfUsername));
            _result.setMonthPageReads(_cursor.getInt(_cursorIndexOfMonthPageReads));
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThisWeek);
            _result.setThisWeek(typeConverter.stringToThisWeek(_tmp_5));
            final Long _tmp_6;
            if (_cursor.isNull(_cursorIndexOfLastRefresh)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getLong(_cursorIndexOfLastRefresh);
            }
            _result.setLastRefresh(typeConverter.timestampToDate(_tmp_6));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the statement must stay valid for the next
          // re-query.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the statement to Room's pool when the callable is garbage-collected.
        _statement.release();
      }
    });
  }
}
