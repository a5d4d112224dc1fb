/*
 * Callbacks for a click on a view and for a voice-permission request.
 */
package com.evveza.androidmatkaa.recorder;

import android.view.View;

public interface OnRecordClickListener {
    void askForVoicePermission();

    void onClick(View v);
}
