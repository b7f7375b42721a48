/*
 * Supplies the concrete ProfileDatabase: it opens the SQLite file through the configured helper
 * factory, creates both tables, drops and recreates them on a version change, and hands out one
 * DAO of each kind built on itself. The shared TABLES list drives the upgrade, the invalidation
 * tracker and clearAllTables, so a new table has to be added both there and in createAllTables.
 * Invalidation tracking is started each time the database opens.
 */
package com.bramelia.android.profile;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The implementation Room looks up for ProfileDatabase (by the _Impl name), written by hand in
 * place of the annotation processor's output: it creates the two tables and the DAOs.
 */
public final class ProfileDatabase_Impl extends ProfileDatabase {
    private static final String[] TABLES = {"profile_table", "profile_picture_table"};
    private ProfileDao profileDao;
    private ProfilePictureDao profilePictureDao;

    private static void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `profile_table` (`todayPageReads` INTEGER NOT NULL, `reviews` TEXT, `lifetimePageReads` INTEGER NOT NULL, `bookProgress` TEXT, `photo` TEXT, `weeklyReport` TEXT, `healthReport` TEXT, `badge` TEXT, `id` INTEGER NOT NULL, `fullname` TEXT, `email` TEXT, `username` TEXT, `monthPageReads` INTEGER NOT NULL, `thisWeek` TEXT, `lastRefresh` INTEGER, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `profile_picture_table` (`photo` TEXT, `status` TEXT, `error` TEXT, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1; a file stored with a lower version goes through onUpgrade.
        SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(1) {
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                createAllTables(db);
            }

            @Override
            public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade keeps no data: every cached row is dropped and the tables are
                // recreated empty.
                for (String table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
                createAllTables(db);
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The tracker reads the open database from mDatabase to tell observers of writes.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        };
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Watching both tables lets observers registered for either table hear of writes to it.
        return new InvalidationTracker(this, TABLES);
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // One transaction, so both tables are emptied together or, if a delete fails, neither is.
        beginTransaction();
        try {
            for (String table : TABLES) {
                db.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * synchronized, so concurrent first calls build a single ProfileDaoImpl, which is reused from
     * then on; profilePictureDao works the same way.
     */
    @Override
    public synchronized ProfileDao profileDao() {
        if (profileDao == null) {
            profileDao = new ProfileDaoImpl(this);
        }
        return profileDao;
    }

    @Override
    public synchronized ProfilePictureDao profilePictureDao() {
        if (profilePictureDao == null) {
            profilePictureDao = new ProfilePictureDaoImpl(this);
        }
        return profilePictureDao;
    }
}
