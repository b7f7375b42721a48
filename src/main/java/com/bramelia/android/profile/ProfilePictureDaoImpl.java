/*
 * Room data access for profile_picture_table. insertProfilePicture writes a record with INSERT OR
 * REPLACE inside a transaction. observeProfilePicture returns LiveData that re-reads the row for a
 * user id whenever the table changes.
 */
package com.bramelia.android.profile;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.bramelia.android.profile.model.ProfilePictureResponse;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

public final class ProfilePictureDaoImpl  implements ProfilePictureDao {

  private final RoomDatabase database;

  private final EntityInsertionAdapter<ProfilePictureResponse> insertionAdapter;

  public ProfilePictureDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<ProfilePictureResponse>(__db) {
      @Override
      public String createQuery() {
        // Placeholders bind as photo 1, status 2, error 3 and id 4; a conflicting row is replaced
        // rather than rejected.
        return  "INSERT OR REPLACE INTO `profile_picture_table` (`photo`,`status`,`error`,`id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProfilePictureResponse value) {
        // Null strings are bound as SQL NULL, because a null value cannot be passed to bindString.
        if (value.getPhoto() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPhoto());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStatus());
        }
        if (value.getError() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getError());
        }
        stmt.bindLong(4, value.getId());
      }
    };
  }

  @Override
  public void insertProfilePicture(final ProfilePictureResponse response) {
    database.assertNotSuspendingTransaction();
    // If the insert throws, the transaction ends without being marked successful and nothing is
    // written.
    database.beginTransaction();
    try {
      insertionAdapter.insert(response);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData<ProfilePictureResponse> observeProfilePicture(int uid) {
    final String _sql = "SELECT * FROM profile_picture_table WHERE id = ? LIMIT 1";
    // Held for the life of the LiveData and reused on each re-query; it goes back to Room's pool
    // only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    // Re-runs on Room's query executor whenever profile_picture_table is written while observed; a
    // user with no row emits null.
    return database.getInvalidationTracker().createLiveData(new String[]{"profile_picture_table"}, false, new Callable<ProfilePictureResponse>() {
      @Override
      public ProfilePictureResponse call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final ProfilePictureResponse _result;
          if (_cursor.moveToFirst()) {
            _result = new ProfilePictureResponse();
            _result.setPhoto(_cursor.getString(_cursorIndexOfPhoto));
            _result.setStatus(_cursor.getString(_cursorIndexOfStatus));
            _result.setError(_cursor.getString(_cursorIndexOfError));
            // getInt gives 0 for a NULL id.
            _result.setId(_cursor.getInt(_cursorIndexOfId));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
