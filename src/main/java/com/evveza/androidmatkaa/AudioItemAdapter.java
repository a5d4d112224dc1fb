/*
 * Binds chat messages to RecyclerView rows, where each row shows a text, image or audio section
 * only when that field is non-empty, and is aligned and styled by whether the sender or receiver
 * is "admin". One shared MediaPlayer plays at most one audio message at a time. playingPosition
 * and playingHolder record which adapter position and which bound holder own it. A Handler
 * re-posts itself every 100 ms to move that holder's seek bar during playback. Tapping a play
 * button either toggles the current player or releases it and prepares a new one asynchronously;
 * completion or stopPlayer releases it and resets the row.
 */
package com.evveza.androidmatkaa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.AudioItemsViewHolder> implements Handler.Callback {

    /**
     * Message code for the seek bar refresh loop, and the only code handleMessage acts on.
     */
    private static final int MSG_UPDATE_SEEK_BAR = 1845;

    private List<Chat> audioItems;
    private MediaPlayer mediaPlayer;

    /**
     * Adapter position whose audio is loaded in mediaPlayer, or -1 when none; set in onClick and
     * reset in releaseMediaPlayer.
     */
    private int playingPosition;
    /**
     * Holder currently showing the playing row; it can be null while playback continues after that
     * row was recycled off screen.
     */
    private AudioItemsViewHolder playingHolder;
    /**
     * False while mediaPlayer is still preparing, when start is not allowed.
     */
    private boolean playerPrepared;

    /**
     * Runs handleMessage on the thread that built the adapter, which drives every seek bar update.
     */
    private Handler uiUpdateHandler;
    /**
     * Used only to scroll after addChat or addDefault; when it is null those methods skip the
     * scroll.
     */
    private RecyclerView recyclerView;
    Context context;
    SimpleDateFormat sdf;

    /**
     * The list is kept by reference, so the add methods change the caller's list as well.
     */
    AudioItemAdapter(Context context, List<Chat> audioItems,SimpleDateFormat sdf) {
        this.audioItems = audioItems;
        this.playingPosition = -1;
        // Handler(Callback) binds to the current thread's Looper, so the adapter must be built on
        // a thread that has one, such as the main thread.
        this.uiUpdateHandler = new Handler(this);
        this.context=context;
        this.sdf=sdf;
    }

    @Override
    public AudioItemsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AudioItemsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell, parent, false));
    }

    @Override
    public void onBindViewHolder(AudioItemsViewHolder holder, int position) {
        Chat chat = audioItems.get(position);
        // Messages from "admin" sit on the left and all others on the right; the bubble
        // backgrounds below depend on the receiver instead.
        if (chat.getSenderId().equals("admin")){
            holder.parentView.setGravity(Gravity.LEFT);
        } else {
            holder.parentView.setGravity(Gravity.RIGHT);
        }

        if (!audioItems.get(position).getMessage().isEmpty()){
            holder.msgView.setVisibility(View.VISIBLE);
            holder.messageTextView.setText(chat.getMessage());
            holder.time_text.setText(sdf.format(new Date(chat.getTimestamp())));
            if (!chat.getReceiverId().equals("admin")){
                holder.msgView.setBackground(context.getDrawable(R.drawable.bg_chat_bubble));
            } else {
                holder.msgView.setBackground(context.getDrawable(R.drawable.bg_chat_bubble2));
            }

        } else {
            holder.msgView.setVisibility(View.GONE);
        }

        if (!chat.getImageUrl().isEmpty()){
            if (!chat.getReceiverId().equals("admin")){
                holder.imgView.setBackground(context.getDrawable(R.drawable.image_back));
            } else {
                holder.imgView.setBackground(context.getDrawable(R.drawable.image_back2));
            }
            holder.imgView.setVisibility(View.VISIBLE);
            // Both listener callbacks return false, so Glide still applies the result or error
            // itself.
            Glide.with(context)
                    .load(chat.getImageUrl())
                    .placeholder(R.drawable.home_flat)
                    .override(Target.SIZE_ORIGINAL) // Set target width and height to original image size
                    .fitCenter() // Maintain aspect ratio without cropping
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.imageAttachmentImageView);
            holder.time_img.setText(sdf.format(new Date(chat.getTimestamp())));
            // A tap opens the full-screen viewer with a one-item list holding only this message's
            // image.
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> images = new ArrayList<>();
                    images.add(chat.getImageUrl());
                    new StfalconImageViewer.Builder<>(context, images, new ImageLoader<String>() {
                        @Override
                        public void loadImage(ImageView imageView, String image) {
                            Glide.with(context).load(image).into(imageView);
                        }
                    }).build().show(true);
                }
            });
        } else {
            holder.imgView.setVisibility(View.GONE);
        }

        if (!chat.getAudioUrl().isEmpty()) {
            if (!chat.getReceiverId().equals("admin")){
                holder.audioView.setBackground(context.getDrawable(R.drawable.image_back));
            } else {
                holder.audioView.setBackground(context.getDrawable(R.drawable.image_back2));
            }
            Log.e("src",chat.getAudioUrl());
            holder.audioView.setVisibility(View.VISIBLE);
            holder.time_audio.setText(sdf.format(new Date(chat.getTimestamp())));
            // Shows the stored total duration text; it is not changed during playback.
            holder.running_time.setText(chat.getTotalDuration());
            // A holder rebound to the playing position becomes playingHolder again, which lets
            // onPrepared or the refresh loop reach the row after scrolling. Every other holder is
            // reset so it cannot show progress left from the row it showed before.
            if (position == playingPosition) {
                playingHolder = holder;
                updatePlayingView();
            } else {
                updateNonPlayingView(holder);
            }

        }else {
            holder.audioView.setVisibility(View.GONE);
        }
    }

    public void setRecyclerView(RecyclerView recyclerView){
        this.recyclerView = recyclerView;
    }
    @Override
    public int getItemCount() {
        return audioItems.size();
    }

    @Override
    public void onViewRecycled(AudioItemsViewHolder holder) {
        super.onViewRecycled(holder);
        if (playingPosition == holder.getAdapterPosition()) {
            updateNonPlayingView(playingHolder);
            playingHolder = null;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void addChats(List<Chat> chats) {
        int startPosition = audioItems.size(); // Starting position before adding new items

        audioItems.addAll(chats);

        notifyItemRangeInserted(startPosition, chats.size());
    }

    @SuppressLint("NotifyDataSetChanged")
    public void addDefault(Chat chat) {
        audioItems.add(chat);

        notifyItemRangeInserted(audioItems.size() - 1, 1);

        if (recyclerView != null) {
            // post runs the scroll after the pending insertion is laid out, so the new last
            // position already exists.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(getItemCount() - 1);
                }
            });
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void addChat(Chat chat) {
        audioItems.add(chat);

        notifyItemInserted(audioItems.size() - 1);

        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(getItemCount() - 1);
                }
            });
        }
    }

    /**
     * The refresh loop is stopped only when the reset holder is the playing one. Disabling the bar
     * stops users from seeking a row that is not loaded.
     */
    private void updateNonPlayingView(AudioItemsViewHolder holder) {
        if (holder == playingHolder) {
            uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
        }

        holder.sbProgress.setEnabled(false);
        holder.sbProgress.setProgress(0);
        holder.ivPlayPause.setImageResource(R.drawable.playico);
    }

    /**
     * Requires mediaPlayer and playingHolder to be non-null. Before preparation the max stays
     * unchanged, because the duration is not known yet.
     */
    private void updatePlayingView() {
        // The seek bar maximum is the duration in milliseconds, the same unit as
        // getCurrentPosition and seekTo. It is known once the player is prepared.
        if (playerPrepared) {
            playingHolder.sbProgress.setMax(mediaPlayer.getDuration());
        }
        playingHolder.sbProgress.setProgress(mediaPlayer.getCurrentPosition());
        playingHolder.sbProgress.setEnabled(true);
        // Starts the 100 ms refresh loop while audio plays and stops it when paused, switching the
        // icon to match.
        if (mediaPlayer.isPlaying()) {
            uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
            playingHolder.ivPlayPause.setImageResource(R.drawable.pauseico);
        } else {
            uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
            playingHolder.ivPlayPause.setImageResource(R.drawable.playico);
        }
    }

    /**
     * Releases any active player and resets its row; it does nothing when no player exists.
     */
    void stopPlayer() {
        if (mediaPlayer != null) {
            releaseMediaPlayer();
        }
    }

    // Implements Handler.Callback
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_SEEK_BAR: {
                playingHolder.sbProgress.setProgress(mediaPlayer.getCurrentPosition());
                uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
                return true;
            }
        }
        return false;
    }

    /**
     * ViewHolder class
     */
    class AudioItemsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener {
        ImageView ivPlayPause;
        SeekBar sbProgress;
        LinearLayout msgView,imgView,audioView,parentView;
        private ImageView imageAttachmentImageView;
        private TextView messageTextView, time_text,time_img,time_audio,running_time;

        /**
         * Views are looked up once per holder, and the play button and seek bar listeners are
         * attached here, not in onBindViewHolder.
         */
        AudioItemsViewHolder(View itemView) {
            super(itemView);
            time_text = itemView.findViewById(R.id.time_text);
            time_img = itemView.findViewById(R.id.time_image);
            time_audio = itemView.findViewById(R.id.time_audio);
            messageTextView = itemView.findViewById(R.id.messageTextView);
            imageAttachmentImageView = itemView.findViewById(R.id.imageAttachmentImageView);
            ivPlayPause = itemView.findViewById(R.id.ivPlayPause);
            msgView = itemView.findViewById(R.id.msgView);
            imgView = itemView.findViewById(R.id.imgView);
            ivPlayPause.setOnClickListener(this);
            ivPlayPause.setOnLongClickListener(this);

            sbProgress = itemView.findViewById(R.id.sbProgress);
            sbProgress.setOnSeekBarChangeListener(this);

            audioView = itemView.findViewById(R.id.audioView);
            running_time =itemView.findViewById(R.id.running_time);
             parentView =itemView.findViewById(R.id.parentView);
        }

        @Override
        public void onClick(View v) {
            Log.e("play","0");
            // Tapping the loaded row toggles pause and resume, and does nothing while it is still
            // preparing. Tapping any other row replaces the player.
            if (getAdapterPosition() == playingPosition) {
                Log.e("play","1");
                if (mediaPlayer.isPlaying()) {
                    Log.e("play","2");
                    mediaPlayer.pause();
                } else if (playerPrepared) {
                    Log.e("play","3");
                    mediaPlayer.start();
                }
            } else {
                Log.e("play","4");
                // playingPosition must be set before startMediaPlayer, which reads the audio URL
                // at that position.
                playingPosition = getAdapterPosition();
                if (mediaPlayer != null) {
                    Log.e("play","5");
                    if (playingHolder != null) {
                        Log.e("play","6");
                        updateNonPlayingView(playingHolder);
                    }
                    // The old player is released and replaced by the new one, so only one player
                    // exists at a time.
                    mediaPlayer.release();
                }
                playingHolder = this;
                try {
                    Log.e("play","7");
                    startMediaPlayer(context);
                } catch (IOException e) {
                    // setDataSource's checked IOException is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
            // Applies the new state to the row; after a pause, for example, it shows the play icon
            // and stops the refresh loop.
            updatePlayingView();
        }

        // Implements SeekBar.OnSeekBarChangeListener
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The handler's setProgress calls arrive with fromUser false, so
            // they never seek. Progress is in milliseconds, matching the max set from getDuration.
            if (fromUser) {
                mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so it does not also trigger onClick.
            return true;
        }
    }

    /**
     * Release the player
     */
    private void releaseMediaPlayer() {
        // Resets the row first, then releases the player and clears playingPosition, so the next
        // tap on any row starts a fresh player.
        if (playingHolder != null) {
            updateNonPlayingView(playingHolder);
        }
        mediaPlayer.release();
        mediaPlayer = null;
        playingPosition = -1;
    }


    /**
     * Creates the player, clears playerPrepared, sets the source from playingPosition's URL and
     * starts asynchronous preparation. Playback begins in onPrepared, not here.
     */
    private void startMediaPlayer(Context context) throws IOException {

        mediaPlayer = new MediaPlayer();
        // Keeps onClick from calling start before preparation ends, since start is not allowed
        // then.
        playerPrepared = false;

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setDataSource(audioItems.get(playingPosition).getAudioUrl());

        mediaPlayer.prepareAsync();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The flag is set before updatePlayingView so that call can read the duration for
                // the seek bar max.
                playerPrepared = true;
                mp.start();
                // The row may be off screen; onBindViewHolder then updates it when it returns.
                if (playingHolder != null) {
                    updatePlayingView();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track releases the player, which resets its row to the play icon and
                // zero progress.
                releaseMediaPlayer();
            }
        });
    }
}
