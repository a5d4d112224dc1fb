/*
 * Makes a layout act as a hold-to-record control. A press calls onStartRecording, and a leftward
 * drag moves the layout with the finger. If the drag carries it past 30% of the screen width, the
 * recording is cancelled at once; a release before that always stops it. After cancel or stop, the
 * layout returns to its layout position. The isRecording flag pairs each start with one stop or
 * cancel.
 */
package com.evveza.androidmatkaa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class TouchRelativeLayout extends RelativeLayout implements View.OnTouchListener {
    private TouchListener listener;
    private boolean isDragging = false;
    /**
     * Cleared by a cancel during the drag, so the release that follows sends no stop.
     */
    private boolean isRecording = false;
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;

    public TouchRelativeLayout(Context context) {
        super(context);
        init();
    }

    public TouchRelativeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchRelativeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Layout left and top; setX with these removes any translation the drag added.
                initialX = getLeft();
                initialY = getTop();
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                if (listener != null && !isRecording) {
                    listener.onStartRecording();
                    isRecording = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (isRecording) {
                    isDragging = false;
                    if (listener != null) {
                        // The release stops the recording wherever the layout is, because
                        // cancelling is decided only while moving.
                        listener.onStopRecording();
                        isRecording = false;
                    }
                    setX(initialX); // Reset position
                    setY(initialY);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isRecording) {
                    isDragging = true;
                    // Only a leftward offset moves the layout; for example, a press at 900 and a
                    // move to 700 put it at initialX - 200.
                    int dx = (int) (event.getRawX() - initialTouchX);
                    if (dx < 0) {
                        setX(initialX + dx);
                        // With a 1080 px screen the threshold is 324, so a drag that brings x to
                        // 300 cancels, resets the position and ignores the rest of the gesture.
                        if (getX() < getResources().getDisplayMetrics().widthPixels * 0.3) {
                            if (listener != null) {
                                listener.onCancelRecording();
                                isRecording = false;
                                setX(initialX); // Reset position
                                setY(initialY);
                                isDragging = false;
                            }
                        }
                    }
                }
                return true;
            // A gesture that the system or a parent cancels discards the recording.
            case MotionEvent.ACTION_CANCEL:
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
