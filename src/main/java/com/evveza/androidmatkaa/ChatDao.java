/*
 * Room access to the local chats table, the single sync_timestamp row with id 1, and
 * default_setting. It stores messages, reads them in pages for one sender and receiver, and looks
 * them up by messageId.
 */
package com.evveza.androidmatkaa;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChatDao {
    @Insert
    void insertChat(Chat chat);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertChats(List<Chat> chats);

    /**
     * Newest first; for example, limit 20 and offset 40 returns the 41st to 60th newest messages,
     * and only those from senderId to receiverId.
     */
    @Query("SELECT * FROM chats WHERE senderId = :senderId AND receiverId = :receiverId ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    List<Chat> getChats(String senderId, String receiverId, int limit, int offset);

    @Query("SELECT * FROM chats WHERE messageId = :messageId")
    Chat getChatByMessageId(String messageId);

    @Query("SELECT last_sync_timestamp FROM sync_timestamp WHERE id = 1")
    long getLastSyncTimestamp();

    @Query("UPDATE sync_timestamp SET last_sync_timestamp = :timestamp WHERE id = 1")
    void updateLastSyncTimestamp(long timestamp);

    /**
     * Returns a row count rather than a boolean, so zero means no setting is stored.
     */
    @Query("SELECT COUNT(*) FROM default_setting")
    int isDefaultExist();
    @Query("SELECT EXISTS (SELECT 1 FROM chats WHERE messageId = :messageId )")
    boolean isChatExists(String messageId);



    @Query("DELETE FROM chats")
    int clearData();
}
