package com.galvadex.smartscreen;

import android.os.AsyncTask;

import com.galvadex.Utils;

import java.lang.ref.WeakReference;

/**
 * Counting seconds for progress bar
 */
public class ProgressTicker {

    /**
     * Shared instance. It reports to the listener of the latest instance() call.
     */
    private static ProgressTicker self;

    /**
     * Static, so stop() on any instance cancels the task that is currently running.
     */
    private static AsyncTask<Void, Integer, Void> progressTickerTask;

    private WeakReference<ProgressTickerListener> progressTickerListenerWeakReference;

    private int sleepTime;

    private int audio_track_shift;

    private int startOffset;

    private boolean paused = false;

    public ProgressTicker(ProgressTickerListener progressTickerListener) {
        this.progressTickerListenerWeakReference = new WeakReference<>(progressTickerListener);
    }

    public static ProgressTicker instance(ProgressTickerListener progressTickerListener) {
        if (self == null) {
            self = new ProgressTicker(progressTickerListener);
        } else {
            self.progressTickerListenerWeakReference = new WeakReference<>(progressTickerListener);
        }
        return self;
    }

    /**
     * sleepTime is the frame's span in seconds, as the callers pass it. Progress counts in steps of
     * 100 ms. Example: startOffset 10, audio_track_shift 40, sleepTime 60. Then i starts at 300
     * and runs to 600, and the first update is 300*100/60/10 = 50%. It reaches 100% after 30 s.
     */
    public void start(final int startOffset, final int sleepTime, int audio_track_shift) {
        this.startOffset = startOffset;
        this.sleepTime = sleepTime;
        this.audio_track_shift = audio_track_shift;
        // Stops the previous task so that only one ticker runs. stop() also reports 0 to the
        // listener.
        stop();
        progressTickerTask = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    int i = (ProgressTicker.this.audio_track_shift - ProgressTicker.this.startOffset) * 10;
                    while (i < self.sleepTime * 10) {
                        // the counter only advances while not paused
                        if (!paused) {
                            publishProgress(i * 100 / self.sleepTime / 10);
                            i++;
                        }
                        // cancel(true) interrupts this sleep, paused or not. The exception ends
                        // the loop, and a cancelled AsyncTask does not call onPostExecute, so
                        // onFinished is not sent.
                        Thread.sleep(100);
                    }
                } catch (Exception ignore) {
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // The listener is held weakly. Once it has been collected, updates are dropped.
                if (progressTickerListenerWeakReference.get() != null)
                    progressTickerListenerWeakReference.get().onProgressUpdate(progress[0]);
            }

            @Override
            protected void onPostExecute(Void res) {
                if (progressTickerListenerWeakReference.get() != null)
                    progressTickerListenerWeakReference.get().onFinished();
            }
        };
        progressTickerTask.executeOnExecutor(Utils.THREAD_EXECUTOR);
    }

    public void unpause() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        if (progressTickerTask != null) progressTickerTask.cancel(true);
        if (progressTickerListenerWeakReference.get() != null) {
            progressTickerListenerWeakReference.get().onProgressUpdate(0);
        }
    }

    public interface ProgressTickerListener {
        public void onProgressUpdate(int progress);

        public void onFinished();
    }

}
