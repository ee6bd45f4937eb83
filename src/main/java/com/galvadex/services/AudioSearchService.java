/*
 * Service that records mono 16-bit microphone audio on a background thread, passing each filled
 * PCM buffer to the Receiver fingerprint routines. runSearch launches an AsyncTask that takes a
 * fingerprint, looks it up in the local database named in settings, and reports a hit or an error
 * to the listener on the main thread. A main-thread Handler acts as a watchdog. Before each read a
 * timeout message is posted, and it is removed afterwards; a read blocking 3000 ms force-stops the
 * recorder. Ten consecutive empty reads stop the thread. Either case starts a fresh recording
 * thread 1000 ms later. onDestroy signals the thread, joins it and drops pending messages so no
 * restart follows.
 */
package com.galvadex.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class AudioSearchService extends Service {

    public static final String AUDIO_SEARCH_SETTINGS = "AUDIO_SEARCH_SETTINGS";

    private AudioSearchSettings settings;
    private AudioSearchListener listener;

    /**
     * Search result code that onPostExecute turns into a database-open error.
     */
    private static final int ERROR_OPEN_LOCAL_SEARCH_FILE = -4;

    private static final int MSG_AUDIO_TIMEOUT = 1;
    private static final int MSG_AUDIO_EMPTY_BUFFER = 2;
    private static final int MSG_RESTART_SERVICE_ON_FAIL = 3;

    /**
     * Both delays are in milliseconds.
     */
    private static final int AUDIO_TIMEOUT = 3000;
    private static final int SERVICE_RESTART_TIMEOUT = 1000;

    /**
     * Not final, because the watchdog replaces it with a new thread on restart.
     */
    private AudioRecordingThread audioRecordingThread = new AudioRecordingThread();

    public static final String TAG = "AudioSearchService";

    public static final String SERVICE_NAME = "com.galvadex.services.AudioSearchService";

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public AudioSearchService getService() {
            return AudioSearchService.this;
        }
    }

    /**
     * Created on the thread that constructs the service, so every watchdog action runs there, not
     * on the recording thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AUDIO_TIMEOUT) {
                // Clearing mAudioRunning ends the stuck thread's loop once its read returns; the
                // restart follows after SERVICE_RESTART_TIMEOUT.
                audioRecordingThread.forceStop();
                handler.sendEmptyMessageDelayed(MSG_RESTART_SERVICE_ON_FAIL, SERVICE_RESTART_TIMEOUT);
            } else if (msg.what == MSG_AUDIO_EMPTY_BUFFER) {
                // Waits up to 3000 ms for the recording thread to finish, on the Handler's thread,
                // before scheduling the restart.
                audioRecordingThread.stopSelf();
                handler.sendEmptyMessageDelayed(MSG_RESTART_SERVICE_ON_FAIL, SERVICE_RESTART_TIMEOUT);
            } else if (msg.what == MSG_RESTART_SERVICE_ON_FAIL) {
                // restarting audio recording thread
                audioRecordingThread = new AudioRecordingThread();
                // A new Thread object is needed because a finished thread cannot be started again.
                audioRecordingThread.start();
            }
            super.handleMessage(msg);
        }
    };

    public void setAudioSearchListener(AudioSearchListener listener) {
        this.listener = listener;
    }

    public void setAudioSearchSettings(AudioSearchSettings settings) {
        this.settings = settings;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // start() on an already started thread throws, so only the first start command launches
        // recording.
        if (audioRecordingThread.getState() == Thread.State.NEW) {
            audioRecordingThread.start();
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "service started");
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "service destroyed");
        audioRecordingThread.mStopRequested = true;
        audioRecordingThread.mAudioRunning = false;
        try {
            // Waits for run to release the recorder and call fingerprintClose.
            audioRecordingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // the thread may have queued a timeout or empty-buffer message that would restart it
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Always returns true; a result appears later, and only if the search finds something or fails
     * to open the database.
     */
    public boolean runSearch() {
        new SearchTask().execute(1);
        return true;
    }

    private class SearchTask extends AsyncTask<Integer, Void, Integer> {

        public String mDeviceId;
        private boolean mRunning;
        private int shift;

        public SearchTask(){
            mRunning = false;
        }

        /**
         * Returns -1 without searching when no fingerprint is available. Otherwise it returns the
         * found ID and stores the offset in shift, which is later passed as timems.
         */
        protected int search() {

            byte[] fp = Receiver.fingerprintMake();

            if (fp == null) {
                return -1;
            }

            long startTime = System.currentTimeMillis();
            int[] searchResults = Receiver.fingerprintLocalSearch(fp,
                    settings.localDatabasePath,
                    settings.localDatabaseName);
            long endTime = System.currentTimeMillis();
            Log.e(TAG, "Runtime local search = "
                    + (endTime - startTime) + " ms.");
            shift = searchResults[1];
            return searchResults[0];
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            mRunning = true;
            return search();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A hit is reported if either value is positive, so result 17 with shift 3500 gives
            // onDetectedId(17, 3500). A -1 from a missing fingerprint leaves shift at 0, so
            // nothing is reported.
            if (result > 0 || shift > 0) {
                listener.onDetectedId(result, shift);
            }
            if (result == ERROR_OPEN_LOCAL_SEARCH_FILE) {
                listener.onError("Can't open local database file");
            }
            mRunning = false;
        }

        public boolean isRunning(){
            return mRunning;
        }

        @Override
        protected void onCancelled() {
            mRunning = false;
            super.onCancelled();
        }
    }

    private class AudioRecordingThread extends Thread {

        /**
         * 44100 Hz, mono, 16-bit, so one second is 88200 bytes.
         */
        public final int SAMPLE_RATE = 44100;
        public static final int AUDIO_THREAD_STOP_TIMEOUT = 3000;
        public static final int AUDIO_BUFFER_SIZE_MULTIPLIER = 4;
        /**
         * Because of the == comparison, a streak of empty reads posts its message exactly once;
         * any successful read resets the counter.
         */
        public static final int MAX_EMPTY_AUDIO_BUFFER_SEQUENTIAL_READS = 10;

        private int mBufSize;
        private int mSampleRate;
        private int bufferLength;
        private volatile boolean mAudioRunning = false;
        // set by onDestroy: a stop that comes before the recording has started still ends it
        private volatile boolean mStopRequested = false;
        private AudioRecord mAudioRecord = null;
        private boolean threadPaused = false;

        public void forceStop() {
            if (mAudioRunning) {
                mAudioRunning = false;
                stopAndReleaseAudioRecord();
            }
        }

        public void stopSelf() {
            if (mAudioRunning) {
                mAudioRunning = false;
                try {
                    join(AUDIO_THREAD_STOP_TIMEOUT);
                } catch (InterruptedException e) {
                    forceStop();
                }
            }
        }

        /**
         * Synchronized because the main thread (through forceStop) and the recording thread both
         * release the recorder. The finally block nulls the field even when stop or release
         * throws.
         */
        public synchronized void stopAndReleaseAudioRecord() {
            if (mAudioRecord != null) {
                try {
                    if ((mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) && (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
                        mAudioRecord.stop();
                    }
                    mAudioRecord.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    mAudioRecord = null;
                }
            }
        }

        @Override
        public void run() {
            mAudioRunning = false;
            // initWithSampleRate returns true on failure, so this branch is the success path.
            if (!initWithSampleRate()) {
                int currentPcmOffset = 0;
                Receiver.fingerprintOpen(mSampleRate);
                Receiver.fingerprintReset();
                // Rounds up to a whole number of reads that covers at least one second of audio.
                // If bufferLength is 7168, ceil(44100 / 7168) = 7 reads gives 50176 samples, which
                // is 100352 bytes.
                int pcmBufferLength = bufferLength < mSampleRate
                        ? (int) (bufferLength * Math.ceil((double) mSampleRate / bufferLength))
                        : bufferLength;
                byte[] pcm = new byte[pcmBufferLength * 2];
                mAudioRecord.startRecording();
                mAudioRunning = true;
                int emptyBufferResultCounter = 0;
                while (mAudioRunning && !mStopRequested) {

                    int result = readAudioData(currentPcmOffset, pcm);
                    // AudioRecord.read returns 0 or a negative error code when no data arrives.
                    if (result <= 0) {
                        emptyBufferResultCounter++;
                        if (emptyBufferResultCounter == MAX_EMPTY_AUDIO_BUFFER_SEQUENTIAL_READS) {
                            handler.sendEmptyMessage(MSG_AUDIO_EMPTY_BUFFER);
                        }
                    }
                    else {
                        emptyBufferResultCounter = 0;
                    }

                    // After the last read of a buffer (with 7168 samples, offset 50176 is not
                    // below 50175), the full buffer goes to fingerprintPrepare and filling
                    // restarts at 0.
                    if (mAudioRunning) {
                        currentPcmOffset += bufferLength;
                        if (currentPcmOffset < pcmBufferLength - 1)
                            continue;
                        else {
                            currentPcmOffset = 0;
                            Receiver.fingerprintPrepare(pcm);
                        }
                    }
                    // Reached only after a full buffer has been handed over or audio has stopped,
                    // since continue skips it.
                    pauseProcessing();
                }
                stopAndReleaseAudioRecord();
                // Pairs with fingerprintOpen at the start of run.
                Receiver.fingerprintClose();
            }
            else {
                // The listener may still be null if recording started before the binding set it.
                if (listener != null) {
                    listener.onInitFailed();
                }
            }
        }

        private int readAudioData(int currentPcmOffset, byte[] pcm) {
            // Offsets and lengths are in bytes, twice the sample counts, because samples are
            // 16-bit.
            handler.sendEmptyMessageDelayed(MSG_AUDIO_TIMEOUT, AUDIO_TIMEOUT);
            int result = mAudioRecord.read(pcm, currentPcmOffset * 2, bufferLength * 2);
            handler.removeMessages(MSG_AUDIO_TIMEOUT);
            return result;
        }

        private void pauseProcessing() {

            // Releases the recorder while paused, then reopens it with the same parameters. If
            // reopening fails, mAudioRecord stays null.
            if (threadPaused && mAudioRunning) {
                stopAndReleaseAudioRecord();
                while (threadPaused && mAudioRunning)
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                    }

                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufSize);

                if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    stopAndReleaseAudioRecord();
                }
                else {
                    mAudioRecord.startRecording();
                }
            }
        }

        /**
         * Returns true when initialization failed. The buffer is four times the platform minimum,
         * capped at one second; a 3584-byte minimum gives 14336 bytes, so bufferLength is 7168
         * samples.
         */
        private boolean initWithSampleRate() {
            boolean initFailed;
            mSampleRate = SAMPLE_RATE;
            try {
                mBufSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                mBufSize = mBufSize * AUDIO_BUFFER_SIZE_MULTIPLIER > mSampleRate * 2 ? mSampleRate * 2 : mBufSize * AUDIO_BUFFER_SIZE_MULTIPLIER; //increase size and max 1 sec
                bufferLength = mBufSize / 2;
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufSize);
            } catch (Exception e) {
            }
            initFailed = mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED;
            // Frees a recorder that was constructed but did not initialize, so no half-open device
            // is kept.
            if (initFailed && mAudioRecord != null) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
            return initFailed;
        }
    }
}
