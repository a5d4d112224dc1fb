/*
 * Immutable Room row for one message: Room builds it through the constructor and reads it back
 * through the getters, and only the playing flag can change after that.
 */
package com.evveza.androidmatkaa;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One chat message, stored in the table chats. Its text, image and audio parts are empty strings
 * when absent, never null. The playing flag is screen state and is not stored.
 */
@Entity(tableName = "chats")
public class Chat {
    /**
     * The id is the key: insertChat refuses a second row with the same id, while insertChats
     * overwrites it, as ChatStoreTest shows.
     */
    @PrimaryKey
    @NonNull
    private final String messageId;
    @NonNull
    private final String senderId, receiverId, message, imageUrl, audioUrl, totalDuration;
    private final long timestamp;
    /**
     * Not a column, so every Chat read back from Room starts with playing false.
     */
    @Ignore
    private boolean playing;

    public Chat(@NonNull String messageId, @NonNull String senderId, @NonNull String receiverId, @NonNull String message,
                @NonNull String imageUrl, @NonNull String audioUrl, @NonNull String totalDuration, long timestamp) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.message = message;
        this.imageUrl = imageUrl;
        this.audioUrl = audioUrl;
        this.totalDuration = totalDuration;
        this.timestamp = timestamp;
    }

    @NonNull
    public String getMessageId() {
        return messageId;
    }

    @NonNull
    public String getSenderId() {
        return senderId;
    }

    @NonNull
    public String getReceiverId() {
        return receiverId;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public String getImageUrl() {
        return imageUrl;
    }

    @NonNull
    public String getAudioUrl() {
        return audioUrl;
    }

    @NonNull
    public String getTotalDuration() {
        return totalDuration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
