/*
 * Foreground service that holds a screen wake lock and keeps an ongoing notification showing
 * elapsed or remaining time. onStartCommand takes the settings from the start intent and
 * startKeepOn replaces the wake lock. On the first start, startLocal promotes the service to the
 * foreground and launches a thread whose loop rebuilds the notification about every 500 ms until
 * stopTask sets stopRequested. buildNotification also ends timers by releasing the lock. A screen
 * receiver drops the lock on screen off and, in always mode with resume enabled, takes a new one
 * on screen on.
 */
package com.weltedor.android.screenon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.weltedor.android.screenon.helpers.AppUtils;

public class KeepOnService extends Service implements Runnable {
    /**
     * Monitor the run loop waits on between ticks; stopTask notifies it so the loop wakes without
     * waiting out the 500 ms.
     */
    protected Object lock = new Object();
    /**
     * Milliseconds counted so far; buildNotification adds each gap since lastTickTime, and
     * startKeepOn resets both.
     */
    protected long usedTime = 0;
    protected long lastTickTime = 0;
    protected boolean stopRequested = false;
    /**
     * Set by the worker thread in run and checked by onStartCommand, so later starts only update
     * settings instead of starting another loop.
     */
    protected boolean taskRunning = false;

    /**
     * 0 follows the system timeout with no wake lock, -1 keeps the screen on until turned off, and
     * a positive value is a timer in minutes.
     */
    protected int keepOnMinutes = 0;
    protected String keepOnName = null;
    protected boolean allowDim = false;
    protected boolean runAsService = false;
    protected boolean resumeKeepOn = false;

    protected NotificationManager notificationManager = null;
    protected PowerManager powerManager = null;

    public class LocalBinder extends Binder {
        //Nothing Here yet
    }

    protected LocalBinder binder = new LocalBinder();

    /**
     * Advances the usage clock and refreshes notification 10001, picking text and icon by mode.
     * Example: keepOnMinutes 5 gives 300000 ms; after 120000 ms used, the text shows 180000 ms
     * remaining with the on icon and count 5. Once usedTime reaches 300000, the lock is released
     * and zero is shown. Needs the builder that startLocal creates.
     */
    protected Notification buildNotification() {
        int notifyIcon = R.mipmap.screen_off;
        String notifyText = null;

        long time = System.currentTimeMillis();
        usedTime += time - lastTickTime;
        lastTickTime = time;
        notificationBuilder.setNumber(0);

        if (keepOnMinutes == 0) {
            notifyText = keepOnName;
        } else if (keepOnMinutes == -1) {
            // A null lock in always mode means it was released, for example by the screen-off
            // receiver, so the user-off label replaces the elapsed time.
            if (wakeLock != null) {
                notifyText = AppUtils.formatDuration(usedTime);
                notifyIcon = R.mipmap.screen_on;
            } else
                notifyText = getResources().getString(R.string.label_user_off);
        } else {
            // Casting to long before multiplying keeps large minute counts from overflowing int.
            long maxUsedTime = (long) keepOnMinutes * 60 * 1000;

            if (usedTime < maxUsedTime && wakeLock != null) {
                long remainingTime = maxUsedTime - usedTime;
                notifyText = getResources().getText(R.string.label_remain) + ": " + AppUtils.formatDuration(remainingTime);

                notificationBuilder.setNumber(keepOnMinutes);
                notifyIcon = R.mipmap.screen_on;
            } else {
                // Releasing here ends the timer; later ticks take this branch again and keep
                // showing zero.
                if (wakeLock != null)
                    releaseWakeLock();
                notifyText = getResources().getText(R.string.label_remain) + ": " + AppUtils.formatDuration(0);
            }
        }
        notificationBuilder.setSmallIcon(notifyIcon);
        notificationBuilder.setContentText(notifyText);

        Notification notification = notificationBuilder.build();

        notificationManager.notify(10001, notification);

        return notification;
    }

    /**
     * Called from onStartCommand while no tick loop is running. It builds the notification
     * template, whose tap reopens the activity, and enters the foreground under the same id 10001
     * that the ticks update. It then starts the tick thread.
     */
    protected void startLocal(int keepOnMinutes) {
        Log.d("Acme.KeepScreenOn", "localStartService() called");

        this.keepOnMinutes = keepOnMinutes;

        Intent notificationIntent = new Intent(getApplicationContext(), ScreenOnActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);

        Notification notification = buildNotification();

        startForeground(10001, notification);

        startTask();
    }


    PendingIntent pendingIntent = null;
    NotificationCompat.Builder notificationBuilder = null;

    /**
     * Releases the current lock first, so repeated starts never hold two locks, and value 0 leaves
     * none held. The dim setting picks the wake-lock level. Resetting the clock makes each new
     * choice count from zero. It is synchronized with releaseWakeLock, so calls from the screen
     * receiver and from start commands don't interleave.
     */
    protected synchronized void startKeepOn(String keepOnName, int keepOnMinutes, boolean allowDim, boolean runAsService, boolean resumeKeepOn) {
        releaseWakeLock();

        this.keepOnName = keepOnName;
        this.keepOnMinutes = keepOnMinutes;
        this.allowDim = allowDim;
        this.runAsService = runAsService;
        this.resumeKeepOn = resumeKeepOn;

        if (this.keepOnMinutes != 0) {
            int levelAndFlags = this.allowDim ? PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
            wakeLock = powerManager.newWakeLock(levelAndFlags, "Acme.KeepScreenOn");
            wakeLock.acquire();
        }

        usedTime = 0;
        lastTickTime = System.currentTimeMillis();
    }

    PowerManager.WakeLock wakeLock = null;

    /**
     * Works when no lock is held; the null field it leaves is what buildNotification treats as
     * off.
     */
    protected synchronized void releaseWakeLock() {
        if (wakeLock != null)
            wakeLock.release();
        wakeLock = null;
    }

    /**
     * Each call starts a new thread running run.
     */
    public void startTask() {
        Log.d("Acme.KeepScreenOn", "startTask() called");
        Thread taskThread = new Thread(this);
        taskThread.start();
    }

    /**
     * Only sets the flag and wakes the waiting loop; the thread then exits and drops the
     * foreground notification in its finally block.
     */
    public void stopTask() {
        Log.d("Acme.KeepScreenOn", "stopTask() called");
        synchronized (this.lock) {
            this.stopRequested = true;
            this.lock.notifyAll();
        }
    }

    protected void stopLocal() {
        Log.d("Acme.KeepScreenOn", "localStopService() called");
        stopTask();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Acme.KeepScreenOn", "onBind() called");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Acme.KeepScreenOn", "onCreate() called");

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public void onDestroy() {
        Log.d("Acme.KeepScreenOn", "onDestroy() called");

        // Ends the tick loop and foreground state, then drops any wake lock before unregistering
        // the screen receiver.
        this.stopLocal();
        this.releaseWakeLock();

        unregisterReceiver(screenReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Acme.KeepScreenOn", "onStartCommand() called");

        // Both the activity and the boot receiver send these keys as extras.
        String name = intent.getExtras().getString("Key_KeepOnName");
        int value = intent.getExtras().getInt("Key_KeepOnValue");
        boolean allowDim = intent.getExtras().getBoolean("Key_AllowDim");
        boolean runAsService = intent.getExtras().getBoolean("Key_RunAsService");
        boolean resumeKeepOn = intent.getExtras().getBoolean("Key_ResumeKeepOn");

        startKeepOn(name, value, allowDim, runAsService, resumeKeepOn);

        if (!taskRunning)
            startLocal(value);
        // Not sticky, so the system doesn't recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("Acme.KeepScreenOn", "onUnbind() called");
        return true;
    }

    @Override
    public void run() {
        Log.d("Acme.KeepScreenOn", "run() called");
        try {
            this.usedTime = 0;
            this.lastTickTime = System.currentTimeMillis();

            this.stopRequested = false;
            this.taskRunning = true;

            while (!this.stopRequested) {
                try {
                    synchronized (this.lock) {
                        // Waits at most 500 ms, so the notification updates about twice a second;
                        // stopTask's notifyAll ends the wait early.
                        this.lock.wait(500);
                    }
                } catch (InterruptedException e) {
                }
                // Rechecked after waking, so a stop doesn't cause one more update.
                if (!this.stopRequested) {
                    buildNotification();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            stopForeground(true);
        }
        Log.d("Acme.KeepScreenOn", "run() ended");
    }

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("Acme.KeepScreenOn", "screen off event received");
                // Screen off always drops the lock; in timer mode buildNotification then shows
                // zero remaining.
                releaseWakeLock();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("Acme.KeepScreenOn", "screen on event received" + ", name=" + keepOnName + ", allowDim=" + allowDim + ", asService=" + runAsService + ", resumeOn=" + resumeKeepOn);
                // Only always mode with resume enabled takes a lock again when the screen comes
                // on; timers stay released.
                if (keepOnMinutes == -1 && resumeKeepOn)
                    startKeepOn(keepOnName, keepOnMinutes, allowDim, runAsService, resumeKeepOn);
            }
        }
    };
}
