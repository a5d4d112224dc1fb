/*
 * Shows the lock prompt or the chat with admin, and sends voice notes. onStart asks MyApplication
 * whether the app is locked, and showLocked swaps the two views, loading the chats the first time
 * the chat view appears. All Room work goes through one single-thread executor, so a voice insert
 * queued later runs after the earlier read. The record button calls onStartRecording,
 * onStopRecording or onCancelRecording, and AudioRecording answers with onRecordFinished or
 * onError.
 */
package com.evveza.androidmatkaa;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evveza.androidmatkaa.recorder.AudioRecording;
import com.evveza.androidmatkaa.recorder.OnAudioRecordListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The support chat with admin. While the app is locked it shows the unlock prompt, which asks for
 * the user's mobile number; unlocked, it shows the chats and records voice messages with the
 * press-and-slide button.
 */
public class ChatActivity extends AppCompatActivity implements TouchImageView.TouchListener, OnAudioRecordListener {
    /**
     * Limit for each direction: each of the two queries in loadChats returns at most this many
     * rows, so up to 1000 chats can show.
     */
    private static final int CHAT_LIMIT = 500;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private View chatView, lockView;
    private EditText mobileInput;
    private AudioItemAdapter adapter;
    /**
     * Set once per activity instance, so unlocking again after a restart does not read the list a
     * second time; new voice rows are appended by onRecordFinished instead.
     */
    private boolean chatsLoaded;
    private AudioRecording audioRecording;
    /**
     * Taken from elapsedRealtime in onStartRecording and read back in onRecordFinished to derive
     * the length.
     */
    private long recordingStart;
    /**
     * True only inside onCancelRecording, so a recording that finishes during that stopRecording
     * call is deleted rather than sent.
     */
    private boolean recordingCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        prefs = getSharedPreferences(constant.prefs, MODE_PRIVATE);
        chatView = findViewById(R.id.chatView);
        lockView = findViewById(R.id.lockView);
        mobileInput = findViewById(R.id.mobileInput);
        findViewById(R.id.unlockButton).setOnClickListener(v -> unlock());

        RecyclerView recyclerView = findViewById(R.id.chatList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AudioItemAdapter(this, new ArrayList<>(), new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()));
        adapter.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        audioRecording = new AudioRecording();
        audioRecording.setOnAudioRecordListener(this);
        ((TouchImageView) findViewById(R.id.recordButton)).setTouchListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The return value decides the lock; ChatActivityTest shows the app locks again only after
        // more than three minutes in the background.
        showLocked(MyApplication.activityStarted());
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.activityStopped();
        adapter.stopPlayer();
    }

    private void showLocked(boolean locked) {
        lockView.setVisibility(locked ? View.VISIBLE : View.GONE);
        chatView.setVisibility(locked ? View.GONE : View.VISIBLE);
        if (!locked && !chatsLoaded) {
            chatsLoaded = true;
            // The stored number, or "0" when none was entered, picks whose chats are read.
            loadChats(prefs.getString("mobile", "0"));
        }
    }

    /**
     * The first number entered is stored; after that the entry must match it.
     */
    private void unlock() {
        String entered = mobileInput.getText().toString().trim();
        String stored = prefs.getString("mobile", "0");
        if (entered.isEmpty()) {
            Toast.makeText(this, R.string.enter_mobile, Toast.LENGTH_SHORT).show();
            return;
        }
        // "0" is the default for an absent key, so the first non-empty entry becomes the stored
        // number and unlocks at once.
        if (stored.equals("0")) {
            prefs.edit().putString("mobile", entered).apply();
        } else if (!stored.equals(entered)) {
            Toast.makeText(this, R.string.wrong_mobile, Toast.LENGTH_SHORT).show();
            return;
        }
        mobileInput.setText("");
        MyApplication.setIsLocked(false);
        showLocked(false);
    }

    /**
     * Reads both directions of the user's chat with admin off the main thread, oldest first.
     */
    private void loadChats(String mobile) {
        executor.execute(() -> {
            ChatDao chatDao = MyApplication.getChatDatabase().chatDao();
            // getChats returns newest first, so the limit keeps the 500 newest of each direction
            // before the merged list is sorted oldest first.
            List<Chat> chats = new ArrayList<>(chatDao.getChats(mobile, "admin", CHAT_LIMIT, 0));
            chats.addAll(chatDao.getChats("admin", mobile, CHAT_LIMIT, 0));
            chats.sort(Comparator.comparingLong(Chat::getTimestamp));
            runOnUiThread(() -> adapter.addChats(chats));
        });
    }

    @Override
    public void onStartRecording() {
        // Without the permission this press only requests it and returns, so no file is made for
        // this gesture.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        // Each recording gets a new cache file, named by the current time in milliseconds.
        File file = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".3gp");
        recordingStart = SystemClock.elapsedRealtime();
        audioRecording.startRecording(file.getPath());
    }

    @Override
    public void onStopRecording() {
        audioRecording.stopRecording(true);
    }

    @Override
    public void onCancelRecording() {
        recordingCancelled = true;
        audioRecording.stopRecording(true);
        recordingCancelled = false;
    }

    @Override
    public void onRecordingStarted() {
        // AudioRecording does not call it: recording starts in onStartRecording.
    }

    @Override
    public void onError(int error) {
        Toast.makeText(this, R.string.record_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the recording to admin: stored off the main thread and shown at the end of the list.
     * A cancelled recording is deleted instead.
     */
    @Override
    public void onRecordFinished(Uri audioPath) {
        File file = new File(audioPath.getPath());
        if (recordingCancelled) {
            file.delete();
            return;
        }
        // Whole seconds since recordingStart, formatted as m:ss: 65000 ms gives 65 s, then 65 / 60
        // = 1 and 65 % 60 = 5, so "1:05".
        long seconds = (SystemClock.elapsedRealtime() - recordingStart) / 1000;
        // A voice message always goes from the stored number to admin, with empty text and image.
        Chat chat = new Chat(UUID.randomUUID().toString(), prefs.getString("mobile", "0"), "admin", "", "",
                file.getPath(), String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60), System.currentTimeMillis());
        // Room refuses the main thread, so the insert runs on the executor, while the row is shown
        // at once without waiting for it.
        executor.execute(() -> MyApplication.getChatDatabase().chatDao().insertChat(chat));
        adapter.addChat(chat);
    }
}
