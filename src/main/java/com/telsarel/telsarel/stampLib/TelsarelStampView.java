package com.telsarel.telsarel.stampLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.norletro.echoss.service.sdk.StampBaseView;

/**
 * Stamp view that manages stamp events
 *
 */
public class TelsarelStampView extends StampBaseView {
    /**
     * Receives the outcome of the SDK callbacks below; the MotionEvent passed to onStampSubmitted
     * is a fresh copy.
     */
    public interface TelsarelStampListener {
        void onStampEnded();
        void onStampSubmitted(String storeId, MotionEvent pendingEvent);
        void onStampFailed(String title, String message);
        void onStampResult(String title, String message);
    }

    // Multi-touch state management
    private Boolean multiTouchActive = false;

    private MotionEvent savedEvent;

    private TelsarelStampListener stampListener;

    // The value of the last recognized stamp; null until one is recognized.
    private String storeID;

    /**
     * If the context is not a TelsarelStampListener, the listener stays null until
     * setTelsarelStampListener is called. Every SDK callback below uses it.
     */
    public TelsarelStampView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            stampListener = (TelsarelStampListener) context;
        } catch (Exception e) {
            // Listener can be set later via setTelsarelStampListener
        }
    }

    public TelsarelStampView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            stampListener = (TelsarelStampListener) context;
        } catch (Exception e) {
            // Listener can be set later via setTelsarelStampListener
        }
    }

    // SDK callback without arguments
    @Override
    public void onInitSucceeded() {
        stampListener.onStampEnded();
    }

    // SDK callback with an error code and message
    @Override
    public void onInitFailed(String errorCode, String errorMessage) {
        stampListener.onStampResult(errorCode,errorMessage);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Is one or more finger moved on the intercepted View?
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only the first five-finger move of a gesture is copied. Up and cancel reset the flag
            // but keep savedEvent, so SDK results that arrive after the fingers lift still find
            // it.
            if (event.getPointerCount() == 5 && !multiTouchActive) {
                // Yes, 5 fingers
                multiTouchActive = true;
                savedEvent = MotionEvent.obtain(event);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Stop tracking all events
            multiTouchActive = false;
        }
        return super.dispatchTouchEvent(event);
    }


    // SDK callback with a stamp error code and message
    @Override
    public void onStampError(String errorCode, String errorMessage) {
        // ES01 counts as a submission when a five-finger move was saved; otherwise it is reported
        // as a failure with code "0".
        if (errorCode.equals("ES01")) {
            if (savedEvent != null) {
                stampListener.onStampSubmitted(null, MotionEvent.obtain(savedEvent));
            } else {
                stampListener.onStampFailed("0", "No stamp movement");
            }

            // Cleared after every result so one saved move backs at most one submission.
            savedEvent = null;
        } else {
            stampListener.onStampFailed(errorCode, errorMessage);
            savedEvent = null;
        }
    }

    // SDK callback with the recognized stamp value
    @Override
    public void onStampSuccess(String path) {
        storeID = path;
        // A recognized value is submitted only if a five-finger move was saved; otherwise it is
        // reported as a failure.
        if (savedEvent != null) {
            stampListener.onStampSubmitted(path, MotionEvent.obtain(savedEvent));
        } else {
            stampListener.onStampFailed("0", "No stamp movement");
        }

        savedEvent = null;
    }

    public String getStoreID() {
        return storeID;
    }

    public void setTelsarelStampListener(TelsarelStampListener stampListener) {
        this.stampListener = stampListener;
    }
}
