/*
 * Drives the audio sync end to end. Microphone.play chooses what the recorder reads and from which
 * offset, the main activity is built and waited past its splash, and assertions then watch the
 * pager, thumbnails, settings and search service. Further tests poke AudioSearch, the search
 * service, the progress ticker and the settings helper directly, reaching private static fields by
 * reflection. Every test begins with Singletons.reset, and stop tears down any activity and waits
 * for the service to end.
 */
package com.galvadex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Environment;

import com.galvadex.Settings;
import com.galvadex.Singletons;
import com.galvadex.host.Host;
import com.galvadex.host.HostApplication;
import com.galvadex.host.Microphone;
import com.galvadex.smartscreen.ProgressTicker;
import com.galvadex.smartscreen.R;
import com.galvadex.smartscreen.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio sync through AudioSearch, the real service and the fingerprint engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w1280dp-h720dp")
public class AudioSyncTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HostApplication app;

    @Before
    public void reset() throws Exception {
        Singletons.reset();
        app = (HostApplication) RuntimeEnvironment.getApplication();
    }

    private void start(File soundtrack, int offset) throws Exception {
        Microphone.play(soundtrack, offset);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Tests begin only once the splash is hidden.
        assertTrue(Host.runUntil(10000, () -> !Host.shown(activity, R.id.splash)));
    }

    @After
    public void stop() {
        // Some tests never build an activity, so there is nothing to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
            // The result isn't asserted; the wait only keeps the service from running into the
            // next test.
            Host.runUntil(5000, () -> !app.isRunning(AudioSearchService.class));
        }
    }

    @Test
    public void soundFromAnOffsetMovesThePagerToItsFrameAndUnlocksIt() throws Exception {
        // Offset 29 falls between the 25 s and 40 s thumbnails, so the third thumbnail's frame,
        // Bridge, should appear and be unlocked.
        start(Microphone.SOUNDTRACK, 29);
        assertTrue(Host.runUntil(15000, () -> "Bridge".equals(Host.shownFrame(activity))));
        // Unlocked frames are kept in Settings under the movie id and frame name joined by a
        // colon.
        assertTrue(Settings.instance().isFrameEnabled("1:Bridge"));
        assertTrue(Host.thumbEnabled(activity, 2));
        assertTrue(Host.runUntil(3000, () -> Host.progress(activity) > 0));
    }

    @Test
    public void soundThatMatchesNothingDoesNotMoveThePager() throws Exception {
        start(null, 0);
        // Seven seconds of unmatched sound must leave the first page shown and the bar in its
        // normal colour.
        Host.run(7000);
        assertEquals(0, Host.pager(activity).getCurrentItem());
        assertFalse(Host.barGray(activity));
    }

    @Test
    public void aMissingDatabaseDoesNotMoveThePagerAndTurnsTheBarGray() throws Exception {
        start(Microphone.SOUNDTRACK, 29);
        // Removing the .bin after startup must turn the bar gray with no page move; the assert
        // also confirms the file was there.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "tearsofsteel/assembly.bin").delete());
        assertTrue(Host.runUntil(15000, () -> Host.barGray(activity)));
        assertEquals(0, Host.pager(activity).getCurrentItem());
        assertFalse(Settings.instance().isFrameEnabled("1:Bridge"));
    }

    @Test
    public void stopReleasesTheServiceAndStartResumesTheSearch() throws Exception {
        start(Microphone.SOUNDTRACK, 29);
        assertTrue(Host.runUntil(15000, () -> "Bridge".equals(Host.shownFrame(activity))));
        // Stopping the activity must stop the service; starting it again must restart both the
        // service and the search.
        controller.pause().stop();
        assertTrue(Host.runUntil(5000, () -> !app.isRunning(AudioSearchService.class)));
        controller.start().resume();
        assertTrue(Host.runUntil(5000, () -> app.isRunning(AudioSearchService.class) && AudioSearch.instance().isSearchRunning()));

        controller.pause().stop().destroy();
        Host.runUntil(5000, () -> !app.isRunning(AudioSearchService.class));
        // Android opens it again in the same process: the app's static state stays
        start(null, 0);
        // Bridge, unlocked in the earlier run, still counts, giving four pages rather than the
        // sample's three.
        assertEquals(4, Host.pager(activity).getAdapter().getCount());
        assertTrue(Host.thumbEnabled(activity, 2));
        // The detection is fed straight to the activity, since this run's sound matches nothing.
        activity.onDetectedId(1, 12);
        assertTrue(Host.runUntil(3000, () -> Host.progress(activity) > 0));
    }

    @Test
    public void aSecondStartKeepsOneRecordingAndAStopWithAnEmptyBufferQueuedStaysStopped() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Every read returns zero bytes and is counted, so reads keep arriving without any audio.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                reads.incrementAndGet();
                return 0;
            }
        });
        Intent intent = new Intent(app, AudioSearchService.class);
        app.startService(intent);
        // Started twice; the service should still run one recording.
        app.startService(intent);
        // without running the main looper, where the empty-buffer message then waits
        for (int i = 0; i < 500 && reads.get() < 10; i++) {
            Thread.sleep(10);
        }
        // Polls up to 500 times at 10 ms each for ten reads.
        assertTrue(reads.get() >= 10);
        app.stopService(intent);
        int stopped = reads.get();
        Host.run(2000);
        // No new read over two seconds after the stop means no recording, first or second, is
        // still running.
        assertEquals(stopped, reads.get());
    }

    @Test
    public void aSearchStartedBeforePrepareWaitsAndAReleaseWithNothingPreparedEnds() throws Exception {
        AudioSearch.instance(app).startSearch();
        Field field = AudioSearch.class.getDeclaredField("searchThread");
        field.setAccessible(true);
        // searchThread is a static field, hence get(null).
        Thread thread = (Thread) field.get(null);
        // The search thread must sit in a timed wait, as nothing has been prepared yet.
        assertTrue(Host.runUntil(2000, () -> thread.getState() == Thread.State.TIMED_WAITING));
        AudioSearch.release();
        Host.run(1000);
        try {
            // After release, instance() without a context must throw IllegalArgumentException; the
            // empty catch is the expected outcome.
            AudioSearch.instance();
            fail("still there");
        } catch (IllegalArgumentException released) {
        }
    }

    @Test
    public void aPausedTickerEndsWhenStopped() throws Exception {
        ProgressTicker.ProgressTickerListener listener = new ProgressTicker.ProgressTickerListener() {
            @Override
            public void onProgressUpdate(int progress) {
            }

            @Override
            public void onFinished() {
            }
        };
        // Snapshot of existing threads, so only threads started afterwards are checked.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ProgressTicker ticker = ProgressTicker.instance(listener);
        ticker.pause();
        ticker.start(0, 10, 0);
        Thread.sleep(200);
        ticker.stop();
        assertTrue(Host.runUntil(2000, () -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    // Any new thread still running ProgressTicker code, inner classes included
                    // through the name prefix, keeps the check false until it ends.
                    if (!before.contains(thread.getKey()) && frame.getClassName().startsWith(ProgressTicker.class.getName())) {
                        return false;
                    }
                }
            }
            return true;
        }));
    }

    @Test
    public void databaseNameLosesOnlyItsLeadingSlash() {
        AudioSearchSettings settings = new AudioSearchSettings();
        // One leading slash is dropped; a name without one comes back unchanged.
        assertEquals("tearsofsteel/assembly.bin", settings.generateNameWithOutPrefix("/tearsofsteel/assembly.bin"));
        assertEquals("fpdb.xmf", settings.generateNameWithOutPrefix("fpdb.xmf"));
    }
}
