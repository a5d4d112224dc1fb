/*
 * Shows chat messages in a RecyclerView and plays their audio clips one at a time through a single
 * MediaPlayer. Each row shows its text, image or audio button only when that part of the Chat is
 * non-empty. Clicks on the audio button go out through OnAudioClickListener with the clip URL and
 * row position. playAudio and releaseMediaPlayer keep the player, currentPlayingPosition and each
 * Chat's playing flag in step, then refresh rows so the button reads Play or Pause. Chats are only
 * appended, so a stored position keeps pointing at the same row.
 */
package com.evveza.androidmatkaa;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    /**
     * The one player shared by all rows; it is null when nothing is loaded.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Index of the row whose Chat has its playing flag set, or -1 when there is none.
     */
    private int currentPlayingPosition = -1;


    private List<Chat> chatList;
    Context context;
    private OnAudioClickListener audioClickListener;

    /**
     * Keeps the given list itself rather than a copy, so changes made to it elsewhere need their
     * own notify call.
     */
    public ChatAdapter(Context context,List<Chat> chatList, OnAudioClickListener audioClickListener) {
        this.chatList = chatList;
        this.context = context;
        this.audioClickListener = audioClickListener;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, while the parent
        // still supplies layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        Chat chat = chatList.get(position);
        holder.bind(chat,context,audioClickListener);
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    public void addChat(Chat chat) {
        chatList.add(chat);
        // With 3 chats before the add, the size becomes 4 and row 3 is reported as inserted.
        notifyItemInserted(chatList.size() - 1);
    }

    public static class ChatViewHolder extends RecyclerView.ViewHolder {

        private TextView messageTextView;
        private ImageView imageAttachmentImageView;
        private Button audioAttachmentButton;

        public ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            messageTextView = itemView.findViewById(R.id.messageTextView);
            imageAttachmentImageView = itemView.findViewById(R.id.imageAttachmentImageView);
            audioAttachmentButton = itemView.findViewById(R.id.audioAttachmentButton);
        }

        /**
         * Every view is set both ways because holders are recycled; without the GONE branches a
         * row would keep another message's content. Each getter must return a non-null string,
         * since isEmpty is called on it.
         */
        public void bind(Chat chat, Context context, OnAudioClickListener audioClickListener) {
            if (!chat.getMessage().isEmpty()) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(chat.getMessage());
            } else {
                messageTextView.setVisibility(View.GONE);
            }

            if (!chat.getImageUrl().isEmpty()) {
                imageAttachmentImageView.setVisibility(View.VISIBLE);
                Glide.with(context).load(chat.getImageUrl()).into(imageAttachmentImageView);
            } else {
                imageAttachmentImageView.setVisibility(View.GONE);
            }

            if (!chat.getAudioUrl().isEmpty()) {
                audioAttachmentButton.setVisibility(View.VISIBLE);
                audioAttachmentButton.setText(chat.isPlaying() ? "Pause" : "Play");
                audioAttachmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it stays correct after rows
                        // shift; NO_POSITION means the holder has left the list, and the click is
                        // dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            audioClickListener.onAudioClick(chat.getAudioUrl(), position);
                        }
                    }
                });
            } else {
                audioAttachmentButton.setVisibility(View.GONE);
            }
        }
    }

    public interface OnAudioClickListener {
        void onAudioClick(String audioUrl, int position);
    }


    /**
     * Clicking the playing row pauses it and returns. Clicking another row stops the current clip
     * first, then releases the old player and prepares a new one from audioUrl. A paused row is
     * not resumed: its next click goes through release and plays the clip from the start.
     */
    public void playAudio(String audioUrl, int position) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                if (currentPlayingPosition == position) {
                    // Pause the currently playing audio
                    mediaPlayer.pause();
                    chatList.get(currentPlayingPosition).setPlaying(false);
                    notifyItemRangeChanged(currentPlayingPosition,getItemCount());
                    return;
                } else {
                    // Stop the currently playing audio
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    chatList.get(currentPlayingPosition).setPlaying(false);
                    notifyItemRangeChanged(currentPlayingPosition,getItemCount());
                }
            }
            // Also clears the flag of a row that is still preparing, which is not playing yet.
            releaseMediaPlayer();
        }

        // The flag is set before preparing, so the button shows Pause while the stream loads.
        currentPlayingPosition = position;
        chatList.get(position).setPlaying(true);
        notifyItemRangeChanged(currentPlayingPosition,getItemCount());

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioUrl);
            Log.e("audioUrl",audioUrl);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // prepareAsync returns before the source is ready, so playback begins here.
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player stays allocated; the next playAudio or releaseMediaPlayer frees
                    // it.
                    chatList.get(currentPlayingPosition).setPlaying(false);
                    notifyItemRangeChanged(currentPlayingPosition,getItemCount());
                    currentPlayingPosition = -1;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Undoes the flag and position set above, because playback will not start.
            releaseMediaPlayer();
        }
    }

    /**
     * Does nothing when no player exists, so calling it twice is harmless.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            if (currentPlayingPosition != -1) {
                chatList.get(currentPlayingPosition).setPlaying(false);
                notifyItemRangeChanged(currentPlayingPosition,getItemCount());
                currentPlayingPosition = -1;
            }
        }
    }



    public void addChats(List<Chat> chats) {
        // Taken before addAll: with 5 chats and 3 added, rows 5 to 7 are reported; an empty list
        // reports zero rows.
        int startPosition = chatList.size();
        chatList.addAll(chats);
        notifyItemRangeInserted(startPosition, chats.size());
    }
}
