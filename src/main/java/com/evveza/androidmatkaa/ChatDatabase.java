/*
 * Room schema with three tables, plus a create callback that seeds the single sync row.
 */
package com.evveza.androidmatkaa;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * The app's local store: the chats, the time of the last sync (row id 1) and the default settings.
 */
@Database(entities = {Chat.class, ChatDatabase.SyncTimestamp.class, ChatDatabase.DefaultSetting.class}, version = 1, exportSchema = false)
public abstract class ChatDatabase extends RoomDatabase {
    public abstract ChatDao chatDao();

    @Entity(tableName = "sync_timestamp")
    public static class SyncTimestamp {
        @PrimaryKey
        public int id;
        /**
         * Reads 0 on a new database and is overwritten in place by updateLastSyncTimestamp.
         */
        public long last_sync_timestamp;
    }

    // Has only an id column; a new database has no row here, so isDefaultExist returns 0.
    @Entity(tableName = "default_setting")
    public static class DefaultSetting {
        @PrimaryKey
        public int id;
    }

    /**
     * Creates the sync_timestamp row that ChatDao reads and updates, with 0 as no sync yet.
     */
    public static final Callback CREATE_SYNC_ROW = new Callback() {
        @Override
        public void onCreate(@NonNull SupportSQLiteDatabase db) {
            // Room runs onCreate only when the database file is first made, so an existing file
            // keeps its row and its stored time.
            db.execSQL("INSERT INTO sync_timestamp (id, last_sync_timestamp) VALUES (?, ?)", new Object[]{1, 0});
        }
    };
}
