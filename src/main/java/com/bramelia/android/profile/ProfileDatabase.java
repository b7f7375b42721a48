/*
 * Gives the whole app a single Room database stored as profile_database, whose two DAOs share its
 * connection; getInstance builds it on the first call from the given Application and returns that
 * same object ever after.
 */
package com.bramelia.android.profile;

import android.app.Application;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The profile cache: profile_table and profile_picture_table. Room builds ProfileDatabase_Impl,
 * which is written by hand around the checked-in DAO implementations.
 */
public abstract class ProfileDatabase extends RoomDatabase {
    private static volatile ProfileDatabase instance;

    public abstract ProfileDao profileDao();

    public abstract ProfilePictureDao profilePictureDao();

    public static ProfileDatabase getInstance(Application application) {
        if (instance == null) {
            synchronized (ProfileDatabase.class) {
                // Checking again inside the lock means two threads that both saw null still build
                // only one database; volatile lets other threads see the finished object.
                if (instance == null) {
                    instance = Room.databaseBuilder(application, ProfileDatabase.class, "profile_database").build();
                }
            }
        }
        return instance;
    }
}
