/*
 * Stand-in for Huawei HMS Scan Kit's RemoteView (com.huawei.hms:scan, not served). The camera is a
 * device and is not rebuilt: the view is a plain black frame and the torch is a flag. A run shows
 * the camera a picture with deliverFrame(bitmap), which is decoded as ScanUtil does and, when a
 * code is found, handed to the OnResultCallback. selectPictureFromLocalFile() opens the system
 * picture picker for a result with request code 4371, which the scanning screen decodes itself.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class RemoteView extends FrameLayout {
    public static final int REQUEST_CODE_PHOTO = 4371;

    private final Activity activity;
    private final int format;
    private OnResultCallback resultCallback;
    private boolean lightOn;

    private RemoteView(Activity activity, int format) {
        super(activity);
        this.activity = activity;
        this.format = format;
        setBackgroundColor(Color.BLACK);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
    }

    /**
     * No-op, like the other lifecycle calls here; Scan Kit's view starts and stops the camera
     * across them.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public boolean getLightStatus() {
        return lightOn;
    }

    public void switchLight() {
        lightOn = !lightOn;
    }

    public void selectPictureFromLocalFile() {
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setType("image/*");
        activity.startActivityForResult(pick, REQUEST_CODE_PHOTO);
    }

    /** A picture in front of the camera (stand-in entry for a run). */
    public void deliverFrame(Bitmap frame) {
        HmsScan[] result = ScanUtil.decodeWithBitmap(activity, frame,
                new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(format).create());
        if (result.length > 0 && resultCallback != null) {
            resultCallback.onResult(result);
        }
    }

    public static class Builder {
        private Activity activity;
        private int format;

        public Builder setContext(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * The box is ignored and the whole frame is decoded; Scan Kit scans only inside it.
         */
        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        /**
         * Only the first format is kept, so otherFormats are never looked for; Scan Kit looks for
         * all of them.
         */
        public Builder setFormat(int format, int... otherFormats) {
            this.format = format;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(activity, format);
        }
    }
}
