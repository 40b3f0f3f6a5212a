/*
 * Stand-in for the Echoss stamp-key server, as the Echoss SDK reaches it (its request thread:
 * com.norletro.echoss.service.sdk.ApiClient sends every SDK request, app-key check, settings and
 * touch log, through this class, and to that maker's server only). The server validates the app
 * key: a licence check, which stays in force. So this stand-in always refuses: without any network
 * it answers each request on the caller's handler with a refusal, {"resCd":"ES04","resMsg":...}
 * (Message.what 1). The SDK then reports the failed initialisation (onInitFailed) and never
 * becomes ready; no stamp is accepted.
 */
package network;

import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestThread extends Thread {
    private final Handler handler;

    public HttpRequestThread(String url, JSONObject body, Handler handler) {
        this.handler = handler;
    }

    /** The refusal needs no network, so it is queued on the handler at once, without a thread. */
    @Override
    public synchronized void start() {
        run();
    }

    @Override
    public void run() {
        JSONObject refusal = new JSONObject();
        try {
            refusal.put("resCd", "ES04");
            refusal.put("resMsg", "The app key is not valid.");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.sendMessage(Message.obtain(handler, 1, refusal));
    }
}
