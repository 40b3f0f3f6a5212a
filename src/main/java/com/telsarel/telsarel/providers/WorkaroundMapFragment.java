/*
 * Map fragment that lays a transparent, full-size frame over the map view. That frame calls the
 * registered TouchListener when a first finger goes down or the last finger lifts. The overlay
 * only watches: it forwards each event to normal dispatch, so map gestures keep working.
 * setTouchListener must be called before the map is first touched.
 */
package com.telsarel.telsarel.providers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that checks for touch events.
 *
 */
public class WorkaroundMapFragment extends SupportMapFragment {

    public interface TouchListener {
        void onTouch();
    }

    private TouchListener touchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);
        FrameLayout frameLayout = new TouchInterceptLayout(getActivity());
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup)layout).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public class TouchInterceptLayout extends FrameLayout {

        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // getAction is not masked here, so extra fingers going down or up never match these
            // cases.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchListener.onTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    touchListener.onTouch();
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
