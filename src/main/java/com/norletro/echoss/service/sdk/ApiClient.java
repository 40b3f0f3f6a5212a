/*
 * Sends a JSON request on a background HttpRequestThread and routes the outcome back to a caller's
 * ResponseListener through an Android Handler. sendRequest checks connectivity and a non-null URL
 * first; if either check fails, it reports ES01 at once on the calling thread. Otherwise the
 * thread reports by sending a message to ResponseHandler, and the message's what value picks
 * onError or onSuccess.
 */
package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import network.HttpRequestThread;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

public class ApiClient {
    private static ApiClient instance;
    /**
     * Holds the most recently started request; a new sendRequest call replaces the reference
     * without touching the earlier thread.
     */
    private HttpRequestThread currentRequest = null;

    public interface ResponseListener {
        void onSuccess(JSONObject result) throws Exception;
        void onError(String code, String message);
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized(ApiClient.class) {
                instance = new ApiClient();
            }
        }
        return instance;
    }

    public void sendRequest(Context context, String url, JSONObject body, ResponseListener listener) {
        if (CheckInternetUtility.isNetworkAvailable(context) && url != null) {
            // The Handler is created on the calling thread, so listener callbacks run on that
            // thread's Looper.
            ResponseHandler handler = new ResponseHandler(listener);
            currentRequest = new HttpRequestThread(url, body, handler);
            currentRequest.start();
        } else {
            listener.onError("ES01", EchossSdk.getInstance().getMessage("ES01"));
        }
    }

    private static final class ResponseHandler extends Handler {
        private ResponseListener listener;

        public ResponseHandler(ResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public final void handleMessage(Message message) {
            // Values -1 and -2 both report ES01, and 1 passes message.obj as the result; any other
            // value calls neither listener method.
            switch (message.what) {
                case -2:
                case -1:
                    if (listener != null) {
                        listener.onError("ES01", EchossSdk.getInstance().getMessage("ES01"));
                    }
                    break;

                case 1:
                    try {
                        if (listener != null) {
                            listener.onSuccess((JSONObject) message.obj);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
            }
        }
    }
}
