/*
 * Makes an image act as a hold-to-record button. A press calls onStartRecording, and a drag can
 * move the view to the left only, following the finger. On release, the view's x position chooses
 * between cancelling and stopping: left of the screen midpoint cancels, otherwise it stops. The
 * view then returns to its layout position. The isRecording flag ensures that each start is paired
 * with exactly one stop or cancel.
 */
package com.evveza.androidmatkaa;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView implements View.OnTouchListener {
    private TouchListener listener;
    private boolean isDragging = false;
    /**
     * True from onStartRecording until the matching stop or cancel; it blocks a second start and
     * makes later events do nothing when no listener was set.
     */
    private boolean isRecording = false;
    /**
     * Layout left and top; setX(getLeft()) sets translation back to zero, so these restore the
     * view's resting place.
     */
    private int initialX;
    private int initialY;
    /**
     * Raw screen coordinates, so the finger offset does not shift as the view itself moves.
     */
    private float initialTouchX;
    private float initialTouchY;

    public TouchImageView(Context context) {
        super(context);
        init();
    }

    public TouchImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnTouchListener(this);
    }

    public void setTouchListener(TouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // getAction is not masked, so secondary-pointer actions that carry an index fall to
        // default and are not consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("ss","downl");
                initialX = getLeft();
                initialY = getTop();
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                if (listener != null && !isRecording) {
                    listener.onStartRecording();
                    isRecording = true;
                }
                // Returning true for the press is what makes the view receive the rest of the
                // gesture.
                return true;
            case MotionEvent.ACTION_UP:
                Log.e("ss","up");
                if (isRecording) {
                    isDragging = false;
                    if (listener != null) {
                        // Integer half of the screen width; with 1080 px the split is at 540, so
                        // an x of 400 cancels and an x of 600 stops.
                        if (getX() < getResources().getDisplayMetrics().widthPixels / 2) {
                            listener.onCancelRecording();
                        } else {
                            listener.onStopRecording();
                        }
                        isRecording = false;
                    }
                    setX(initialX); // Reset position
                    setY(initialY);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                Log.e("ss","mo");
                if (isRecording) {
                    isDragging = true;
                    // Example: a press at raw x 900 and a move to 700 give dx = -200, and the view
                    // moves to initialX - 200. Moves to the right leave it where it was.
                    int dx = (int) (event.getRawX() - initialTouchX);
                    if (dx < 0) {
                        setX(initialX + dx);
                    }
                }
                return true;
            // A gesture that the system or a parent cancels discards the recording.
            case MotionEvent.ACTION_CANCEL:
                Log.e("ss","can");
                isDragging = false;
                if (isRecording) {
                    if (listener != null) {
                        listener.onCancelRecording();
                        isRecording = false;
                    }
                    setX(initialX); // Reset position
                    setY(initialY);
                }
                return true;
            default:
                return false;
        }
    }

    public interface TouchListener {
        void onStartRecording();

        void onStopRecording();

        void onCancelRecording();
    }
}
