/*
 * Records the microphone with MediaRecorder to a path the caller gives, and reports the result
 * through OnAudioRecordListener. startRecording creates and starts a recorder, and stopRecording
 * stops and releases it, then hands back a file Uri for the same path. A failure at either step
 * releases the recorder and reports an error code instead. The listener must be set before either
 * call, because it is invoked without a null check.
 */
package com.evveza.androidmatkaa.recorder;

import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AudioRecording {
    private static final String TAG = "AudioRecording";
    /**
     * Codes passed to onError: this class reports IO_ERROR for a failed prepare and RECORDER_ERROR
     * for a failed stop.
     */
    public static final int FILE_NULL = 3;
    private static final int IO_ERROR = 1;
    private static final int RECORDER_ERROR = 2;
    private Thread mRecordingThread;
    private File file;
    /**
     * Path of the current recording, read by stopRecording to build the Uri it reports.
     */
    String audioFilePathMain;

    private long mStartingTimeMillis = 0;
    private OnAudioRecordListener onAudioRecordListener;

    public AudioRecording() {
    }

    public void setOnAudioRecordListener(OnAudioRecordListener onAudioRecordListener) {
        this.onAudioRecordListener = onAudioRecordListener;
    }

    public void setFile(String path) {
        this.file = new File(path);
    }
    /**
     * Non-null only between a successful startRecording and the next stopRecording.
     */
    MediaRecorder mediaRecorder;
    public void startRecording(String audioFilePath) {
        audioFilePathMain = audioFilePath;
        mediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: source, format, encoder, then output file, all before
        // prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(audioFilePath);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // The recorder never started, so it is released without stop and no file is reported.
            mediaRecorder.release();
            mediaRecorder = null;
            onAudioRecordListener.onError(IO_ERROR);
        }
    }

    /**
     * Synchronized so that two callers cannot both stop and release the same recorder. With no
     * recorder held, as after a failed start or a second stop, it does nothing.
     */
    public synchronized void stopRecording(Boolean hasStarted) {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no audio was captured yet, as right after start. The file is
                // then unusable, so the recorder is only released and an error is reported.
                mediaRecorder.release();
                mediaRecorder = null;
                onAudioRecordListener.onError(RECORDER_ERROR);
                return;
            }
            mediaRecorder.release();
            mediaRecorder = null;
            Uri audioFileUri = Uri.fromFile(new File(audioFilePathMain));
            Log.e("audioFilePath",audioFilePathMain);
            onAudioRecordListener.onRecordFinished(audioFileUri);
        }
    }
}
