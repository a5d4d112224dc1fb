/*
 * A callback with a single method that takes no arguments and returns nothing.
 */
package com.evveza.androidmatkaa.recorder;

public interface OnBasketAnimationEnd {
    void onAnimationEnd();
}
