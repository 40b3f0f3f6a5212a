/*
 * Tracks a multi-touch gesture over the wrapped stamp view and reports it once to the
 * NotificationListener when the last finger lifts. If a second finger landed during the gesture,
 * it calls onStampSubmitted with the stamp view's store ID and a copy of that event. Otherwise it
 * calls onError. After that report every touch is refused until setStampingActive(false) resets
 * the state.
 */
package com.telsarel.telsarel.stampLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import listeners.NotificationListener;

/**
 * Wraps a TelsarelStampView as its first child and turns a two-finger touch into a stamp submission.
 * The inflating context must implement NotificationListener, or the cast in the constructor fails.
 */
public class StampFrameLayout extends FrameLayout {

    private NotificationListener stampInterface;

    private boolean stampingActive = false;

    private MotionEvent pendingEvent = null;

    private boolean touchHandled = false;

    public StampFrameLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        this.stampInterface = (NotificationListener)context;
    }

    public StampFrameLayout(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.stampInterface = (NotificationListener)context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (stampingActive) {
            return false;
        }
        View view = this.getChildAt(0);

        if (view instanceof TelsarelStampView) {
            final TelsarelStampView stampView = (TelsarelStampView)view;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the first time the count reaches two is kept. For example, if fingers
                    // land 1, 2, then one lifts and lands again, the second pointer-down is
                    // ignored and the first event stays.
                    if ((event.getPointerCount() == 2) && !touchHandled) {
                        // The incoming event may be reused after dispatch, so a copy is held
                        // instead.
                        pendingEvent = MotionEvent.obtain(event);
                        touchHandled = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!stampingActive) {
                        stampingActive = true;

                        if (pendingEvent != null) {

                            // The listener gets its own copy, so clearing pendingEvent below does
                            // not affect it.
                            stampInterface.onStampSubmitted(stampView.getStoreID(), MotionEvent.obtain(pendingEvent));

                        } else {
                            stampInterface.onError(ErrorCode.ToastMissingStamp);
                        }
                    }

                    // Reset on every final lift so the next gesture starts without a stale event.
                    touchHandled = false;
                    pendingEvent = null;
                    break;
            }
        }

        // Consumes every event without calling super, so the children never receive touches
        // through this layout.
        return true;
    }

    public void setCallback(NotificationListener stampInterface) {
        this.stampInterface = stampInterface;
    }

    public void setStampInterface(NotificationListener stampInterface) { this.stampInterface = stampInterface; }

    public void setStampingActive(boolean stampingActive) {
        this.stampingActive = stampingActive;
    }

    /**
     * Returns an empty string when the first child is not a TelsarelStampView; otherwise returns
     * that view's value, which is null until a stamp is recognized.
     */
    public String getStoreID() {
        View view = this.getChildAt(0);
        String storeID = "";
        if (view instanceof TelsarelStampView) {
            final TelsarelStampView stampView = (TelsarelStampView) view;
            storeID = stampView.getStoreID();
        }
        return storeID;
    }


}
