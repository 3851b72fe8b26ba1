package com.belvaren.sdk.monetization.asynchttp;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DeviceParams;
import com.belvaren.sdk.monetization.HttpReader;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.errors.ErrorCodeException;
import com.belvaren.sdk.monetization.errors.ErrorType;
import com.belvaren.sdk.monetization.errors.MonetizationException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that runs stored tasks on a Timer and hands each response to a worker class loaded by
 * name.
 */
public class AsyncHttpTaskManager {

    Timer timer;
    TimerTask timerTask;
    DeviceParams deviceParams;

    private static volatile AsyncHttpTaskManager instance;

    private AsyncHttpTaskManager(Context context) {
        this.deviceParams = new DeviceParams(context);
    }

    /**
     * Starts the timer on every call, not only the first, so a timer stopped after the queue
     * emptied is restarted.
     */
    public static AsyncHttpTaskManager getInstance(Context context) {
        synchronized (AsyncHttpTaskManager.class) {
            if (instance == null) {
                instance = new AsyncHttpTaskManager(context);
            }
            instance.startTimer(context);
        }

        return instance;
    }

    /**
     * Urls currently being fetched, used as both key and value. Timer passes and direct calls
     * share it, so one url is never fetched twice at once. A null url makes putIfAbsent throw.
     */
    ConcurrentHashMap runningUrls = new ConcurrentHashMap();

    /**
     * Silently skips a url that is already running. The worker needs a public no-argument
     * constructor and a public method named processHttpCall that accepts the context, url,
     * response text and notification id. The first method with that name is used. The row is
     * deactivated only after the worker returns, so a failing task stays active and is retried on
     * a later pass.
     */
    private void processTask(AsyncHttpTaskInfo taskInfo, Context context) throws Exception {

        if (runningUrls.putIfAbsent(taskInfo.getUrl(), taskInfo.getUrl()) == null) {

            try {
                // read url content
                new HttpReader();
                String text = HttpReader.readHttpContent(taskInfo.getUrl());

                // execute worker
                AsyncHttpTaskStore store = new AsyncHttpTaskStore(context);
                Class classDefinition = Class.forName(taskInfo.getClassName());
                Method[] methods = classDefinition.getMethods();
                Object object = classDefinition.newInstance();
                boolean succ = false;
                try {
                    for (int i = 0; i < methods.length; i++) {
                        if ("processHttpCall".equals(methods[i].getName())) {
                            Object ret = methods[i].invoke(object, context, taskInfo.getUrl(), text, taskInfo.getNotificationId());
                            Log.i("MONETIZATION", "Invoking: " + ret);
                            store.deactivateById(taskInfo.getId());
                            succ = true;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    MonetizationException m = new MonetizationException("worker " + taskInfo.getClassName() + " throws Exception: " + e.toString());
                    m.initCause(e);
                    throw m;
                }
                if (!succ) {
                    throw new MonetizationException("processHttpTask: unable to find method processHttpCall in class " + taskInfo.getClassName());
                }
            }
            finally {
                // Released in finally so a failed fetch or worker never blocks the url for good.
                runningUrls.remove(taskInfo.getUrl());
            }
        }
    }


    /**
     * Does nothing while a timer exists. The first run comes after 600000 ms (10 min), then every
     * 7200000 ms (2 h).
     */
    private void startTimer(Context context) {

        if (timer != null) {
            Log.i("MONETIZATION", "sync http timer already started");
            return;
        }
        Log.i("MONETIZATION", "sync http timer starting...");

        timerTask = new AsyncHttpTaskTimerTask(this, context);
        timer = new Timer();

        long firstTimeDelay = 1000 * 60 * 10;
        long periodMS = 1000 * 60 * 60 * 2;

        timer.schedule(timerTask, firstTimeDelay, periodMS);
    }

    /**
     * Synchronized on the instance so passes never overlap. With no active tasks the timer is
     * cancelled, and the next getInstance or scheduleTask restarts it.
     */
    final synchronized void processAllTasks(Context context) {

        AsyncHttpTaskStore store = new AsyncHttpTaskStore(context);
        List<AsyncHttpTaskInfo> tasks = store.getActiveTasks();
        Log.d("MONETIZATION", "processAllHttpTasks called. Pending " + tasks.size() + " tasks");

        // stop timers if all done; under scheduleTask's lock, so a task it has added since is seen
        // and keeps the timer
        synchronized (AsyncHttpTaskManager.class) {
            if (tasks.size() == 0 && store.getActiveTasks().size() == 0) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
            }
        }

        long currentTime = System.currentTimeMillis();

        for (AsyncHttpTaskInfo taskInfo : tasks) {
            try {
                Log.d("MONETIZATION", "taskInfo.getStartAfter()=" + taskInfo.getStartAfter() + ", currentTime=" + currentTime);
                // Strictly less than, so a task due exactly at currentTime waits for a later pass.
                if (taskInfo.getStartAfter() < currentTime) {
                    processTask(taskInfo, context);
                }
            }
            catch (Exception e) {
                // One failing task is reported and does not stop the rest of the pass.
                Monetization.reportErrorWithCause(context, "AsyncHttpTaskManager.processHttpTask error: " + e.toString(), e);
            }
        }
    }

    /**
     * Fetches on the caller's thread. With a worker class, the url is first stored as a task so
     * the timer can retry it if this fetch throws. After a successful read the row is deactivated,
     * so the worker never runs for it. Throws when the same url is already in flight.
     */
    public final String getUrlDirectly(Context context, String url, Class classDefinition, int notificationId, long delayMS) throws ErrorCodeException {

        if (runningUrls.putIfAbsent(url, url) != null) {
            throw new ErrorCodeException(ErrorType.HTTP_REQUEST_ALREADY_EXIST_IN_DB, "Url already in calling: " + url);
        }

        try {
            AsyncHttpTaskStore store = new AsyncHttpTaskStore(context);

            if (classDefinition != null) {
                if (store.findByUrl(url) != null) {
                    Log.w("MONETIZATION", "getUrlDirectrly: url already exist in db: " + url);
                }
                else {
                    scheduleTask(context, url, notificationId, classDefinition, delayMS);
                }
            }

            new HttpReader();
            String ret = HttpReader.readHttpContent(url);

            store.deactivateByUrl(url);

            return ret;
        }
        finally {
            runningUrls.remove(url);
        }
    }

    public final void scheduleTask(Context context, String url, int notificationId, Class classDefinition, long delayMS) {

        // Same lock as getInstance, so the timer is never started twice. addTask ignores a url
        // that is already stored.
        synchronized (AsyncHttpTaskManager.class) {
            AsyncHttpTaskStore store = new AsyncHttpTaskStore(context);
            store.addTask(url, notificationId, classDefinition.getName(), delayMS);

            startTimer(context);
        }
    }

}
