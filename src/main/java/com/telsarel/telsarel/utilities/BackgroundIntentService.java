package com.telsarel.telsarel.utilities;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base service that queues each start request on its own background-priority looper thread. There
 * onHandleIntent runs on the intents one at a time, in arrival order. After each intent, stopSelf
 * is called with that request's start ID, so the service stops only once the newest request has
 * been handled.
 */
public abstract class BackgroundIntentService extends Service {

    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    private String threadName;

    private boolean redeliver;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            onHandleIntent((Intent) message.obj);
            // stopSelf(int) does nothing while a later start ID is outstanding, which keeps the
            // service alive for intents still queued.
            stopSelf(message.arg1);
        }
    }

    void queueIntent(Intent intent, int startId) {
        Message message = serviceHandler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        serviceHandler.sendMessage(message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("BackgroundIntentService["+threadName+"]", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // getLooper waits until the thread has prepared its looper, so the handler is ready before
        // any start command is queued.
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        queueIntent(intent, startId);
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    protected abstract void onHandleIntent(Intent intent);

    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting drops any intents still queued, so they are never handled.
        looper.quit();
    }
}
