/*
 * A single-method callback visible only inside the recorder package.
 */
package com.evveza.androidmatkaa.recorder;

interface PlayStartSoundComplete {
    void onComplete();
}
