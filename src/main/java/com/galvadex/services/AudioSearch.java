/*
 * Singleton that drives AudioSearchService. prepare starts and binds the service, then hands it
 * settings and listener once connected and signals onServicePrepared. startSearch then runs a loop
 * that calls singleSearch every searchInterval ms; singleSearch does nothing until the service is
 * bound and running. The expected order is instance(Context), prepare or prepareAsync, wait for
 * onServicePrepared, then searching, and finally release. release stops the loop, unbinds, and
 * stops the service on a Handler, retrying until shutdown reports success.
 */
package com.galvadex.services;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

public class AudioSearch {

    private static AudioSearch self;
    private AudioSearchService service = null;
    private ServiceConnection sConn = null;
    private boolean bound = false;
    private Context context = null;
    private AudioSearchListener listener = null;
    private AudioSearchSettings settings = new AudioSearchSettings();
    /**
     * Static, so at most one loop counts as current; each running loop compares itself with this
     * field to decide whether to continue.
     */
    private static Thread searchThread;
    /**
     * Volatile because prepareAsync's thread writes it while shutdown reads it on the Handler's
     * thread.
     */
    private volatile boolean preparing = false;

    private AudioSearch(Context context) {
        this.context = context;
    }

    public static AudioSearch instance(Context context) {

        // Keeps the application context so the singleton never holds an Activity.
        if (self == null)
            self = new AudioSearch(context.getApplicationContext());

        return self;
    }

    /**
     * Throws if instance(Context) has not run yet or release has already cleared the instance.
     */
    public static AudioSearch instance() {

        if (self == null)
            throw new IllegalArgumentException("Can't create AudioSearch instance without context");


        return self;
    }

    public void singleSearch() {
        // The search itself runs asynchronously inside the service, and results arrive through the
        // listener.
        if (isSoundCodeServiceRunning() && bound) {
            service.runSearch();
        }
    }

    public void startSearch() {

        // The old loop also exits because searchThread no longer refers to it.
        if (searchThread != null) {
            searchThread.interrupt();
        }

        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the current search thread goes on: one that stopSearch has replaced ends.
                while (searchThread == Thread.currentThread() && !searchThread.isInterrupted()) {
                    singleSearch();
                    try {
                        // An interrupt during sleep clears the interrupt flag, so exit relies on
                        // the identity check. The NullPointerException catch covers settings
                        // cleared by shutdown.
                        Thread.sleep(settings.searchInterval);
                    } catch (InterruptedException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        searchThread.start();
    }

    public void stopSearch() {
        if (searchThread != null) {
            searchThread.interrupt();
        }

        searchThread = null;
    }

    /**
     * False right after stopSearch, because the field is set to null.
     */
    public boolean isSearchRunning() {
        return searchThread != null && searchThread.isAlive() && !searchThread.isInterrupted();
    }

    public void prepare(final AudioSearchSettings settings, final  @NonNull AudioSearchListener listener) {

        // If the service is already running, nothing is replaced and onServicePrepared is not
        // called again.
        if (context == null || isSoundCodeServiceRunning())
            return;

        this.listener = listener;
        this.settings = settings;

        if (this.settings == null)
            this.settings = new AudioSearchSettings();

        sConn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((AudioSearchService.LocalBinder) binder).getService();
                service.setAudioSearchSettings(AudioSearch.this.settings);
                service.setAudioSearchListener(AudioSearch.this.listener);
                bound = true;
                listener.onServicePrepared();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
            }
        };

        Intent intent = new Intent(context, AudioSearchService.class);
        // Starting before binding keeps the service alive independently of the binding and
        // triggers onStartCommand, which begins recording; unbinding alone will not destroy it.
        context.startService(intent);
        context.bindService(intent, sConn, Context.BIND_AUTO_CREATE);
    }

    public void prepareAsync(final AudioSearchSettings settings, final @NonNull AudioSearchListener listener) {
        prepareAsync(settings, listener, 0);
    }

    /**
     * Waits delay ms before preparing. The preparing flag makes shutdown keep retrying until this
     * prepare has happened.
     */
    public void prepareAsync(final AudioSearchSettings settings, final @NonNull AudioSearchListener listener, final int delay) {

        preparing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                prepare(settings, listener);
                preparing = false;
            }
        }).start();

    }

    /**
     * Returns true once the service is stopped, or when there was nothing to stop. A false result
     * makes release try again 500 ms later.
     */
    private boolean shutdown() {

        stopSearch();

        // Not running: done when no prepare has started the service or is about to.
        if (context == null || !isSoundCodeServiceRunning())
            return sConn == null && !preparing;

        if (sConn != null) {
            // Unbinds before stopping, so stopService can actually destroy the service.
            context.unbindService(sConn);
        }

        context.stopService(new Intent(context, AudioSearchService.class));

        listener = null;
        // Cleared so the next prepare installs fresh values; prepare maps a null argument to
        // defaults.
        settings = null;

        return true;
    }

    public boolean isSoundCodeServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name against every service the system reports as running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AudioSearchService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // retries shutdown every 500 ms until a service that was prepared has been stopped
    public static void release() {
        if (self != null) {

            // The Handler binds to the calling thread's Looper, so release must be called on a
            // thread that has one, such as the main thread.
            final Handler handler = new Handler();

            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (self.shutdown()) {
                        // Clearing self lets a later instance(Context) build a new controller.
                        self = null;
                        Log.d(AudioSearch.class.getName(), "released");
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            };
            handler.post(task);
        }
    }
}
