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
 * Single-threaded intent queue: each start command is posted to a foreground-priority looper
 * thread named after the constructor argument. On that thread onHandleIntent runs on each intent
 * in turn, followed by stopSelf with its start ID. The service therefore stops only after the
 * newest request is handled, and onDestroy quits the looper.
 */
public abstract class UIIntentService extends Service {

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
            stopSelf(message.arg1);
        }
    }

    /**
     * Only stores the name used for the worker thread in onCreate. A subclass still needs its own
     * no-argument constructor so the system can create it.
     */
    public UIIntentService(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("UIIntentService["+threadName+"]", Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int start) {
        Message message = serviceHandler.obtainMessage();
        message.arg1 = start;
        message.obj = intent;
        serviceHandler.sendMessage(message);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Queuing happens in onStart, so a subclass that overrides onStart changes how start
        // commands are handled.
        onStart(intent, startId);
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
        // Quitting discards any intents still waiting in the queue.
        looper.quit();
    }
}
