/*
 * Callbacks for a recording start, a numeric error, or a finished file.
 */
package com.evveza.androidmatkaa.recorder;

import android.net.Uri;

public interface OnAudioRecordListener {
    void onRecordingStarted();

    void onError(int error);

    void onRecordFinished(Uri audioPath);
}
