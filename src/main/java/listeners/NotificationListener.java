/*
 * A callback contract between a stamp-reading area and the screen hosting it. Success brings the
 * store id and the touch that produced it, and failure brings an ErrorCode instead.
 */
package listeners;

import android.view.MotionEvent;

import com.telsarel.telsarel.stampLib.ErrorCode;

/**
 * Receives the outcome of a touch on a stamp area (StampFrameLayout): the submitted stamp with the
 * store id and the captured touch, or an error when no stamp was seen. The stamp screens
 * (Membership2, ClaimRewardFragment, ClaimRewardFragmentForActivity) implement it.
 */
public interface NotificationListener {
    void onStampSubmitted(String storeId, MotionEvent pendingEvent);

    void onError(ErrorCode errorCode);
}
