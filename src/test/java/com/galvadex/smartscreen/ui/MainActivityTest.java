/*
 * Drives the main activity with silent input, feeding detections straight into onDetectedId(movie,
 * second), onError and onInitFailed, then reads the pager, thumbnails, sync button, progress and
 * bar colour through Host helpers. The sample has six thumbnails at 0, 10, 25, 40, 55 and 70 s, of
 * which indexes 0, 1 and 3 start enabled. So the pager shows three pages, and a detected second
 * maps to the thumbnail whose start it follows. Setup waits past the splash, and teardown waits
 * for the search service to stop.
 */
package com.galvadex.smartscreen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galvadex.Settings;
import com.galvadex.Singletons;
import com.galvadex.host.Host;
import com.galvadex.host.HostApplication;
import com.galvadex.host.Microphone;
import com.galvadex.services.AudioSearch;
import com.galvadex.services.AudioSearchService;
import com.galvadex.services.AudioSearchSettings;
import com.galvadex.smartscreen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w1280dp-h720dp")
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Singletons.reset();
        // Silent input, so detections come only from the tests' own calls.
        Microphone.play(null, 0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(Host.runUntil(10000, () -> !Host.shown(activity, R.id.splash)));
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        Host.runUntil(5000, () -> !app.isRunning(AudioSearchService.class));
    }

    private void tapThumb(int position) {
        Host.thumb(activity, position).findViewById(R.id.image).performClick();
        // Lets the tap's effects settle on the looper.
        Host.run(100);
    }

    @Test
    public void startShowsVisibleFramesAndThumbnailsFromTheSample() {
        // Three pages, one for each enabled thumbnail.
        assertEquals(3, Host.pager(activity).getAdapter().getCount());
        assertEquals("Intro", Host.shownFrame(activity));
        assertEquals(6, Host.thumbCount(activity));
        String[] times = {"00:00:00", "00:00:10", "00:00:25", "00:00:40", "00:00:55", "00:01:10"};
        boolean[] enabled = {true, true, false, true, false, false};
        for (int i = 0; i < 6; i++) {
            assertEquals(times[i], ((TextView) Host.thumb(activity, i).findViewById(R.id.time)).getText().toString());
            assertEquals("thumbnail " + i, enabled[i], Host.thumbEnabled(activity, i));
            assertEquals(i == 0, Host.thumbSelected(activity, i));
        }
        CRC32 crc = new CRC32();
        crc.update("Tears of Steel".getBytes());
        // Unpacked thumbnails sit under the files folder at CRC32 of the name, then index, then
        // thumb.png; index 5 is the last.
        assertTrue(new File(activity.getFilesDir(), crc.getValue() + "/5/thumb.png").isFile());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "tearsofsteel/assembly.bin").isFile());
    }

    @Test
    public void swipeOrEnabledThumbnailLeavesSyncAndDisabledThumbnailDoesNothing() {
        // Second 12 is past the 10 s thumbnail, so syncing starts on page 1 and progress runs.
        activity.onDetectedId(1, 12);
        assertTrue(Host.runUntil(3000, () -> Host.progress(activity) > 0));
        ViewPager pager = Host.pager(activity);
        pager.beginFakeDrag();
        // Dragging 100 px left acts as a user swipe, which leaves sync: the button returns and the
        // progress is hidden and frozen.
        pager.fakeDragBy(-100);
        pager.endFakeDrag();
        Host.run(500);
        assertTrue(Host.shown(activity, R.id.btn_sync));
        assertFalse(Host.shown(activity, R.id.pb_container));
        int stopped = Host.progress(activity);
        Host.run(500);
        assertEquals(stopped, Host.progress(activity));

        // A tap on the sync button resumes sync before the thumbnail tap leaves it again.
        activity.findViewById(R.id.btn_sync).performClick();
        tapThumb(3);
        // Thumbnail 3 is the third enabled one, after 0 and 1, so it opens page 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Lab", Host.shownFrame(activity));
        assertTrue(Host.thumbSelected(activity, 3));
        assertTrue(Host.shown(activity, R.id.btn_sync));
        assertFalse(Host.shown(activity, R.id.pb_container));

        // Thumbnail 2 is disabled, so the tap changes neither the page nor the selection.
        tapThumb(2);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(Host.thumbSelected(activity, 3));
    }

    @Test
    public void syncButtonReturnsToSyncAndTheNextDetectionMovesThePager() {
        tapThumb(1);
        // Second 45 would map to Lab, but after a thumbnail tap detections are ignored and page 1
        // stays.
        activity.onDetectedId(1, 45);
        Host.run(100);
        assertEquals(1, Host.pager(activity).getCurrentItem());

        activity.findViewById(R.id.btn_sync).performClick();
        Host.run(100);
        assertFalse(Host.shown(activity, R.id.btn_sync));
        assertTrue(Host.shown(activity, R.id.pb_container));
        // Back in sync, the same second 45 now moves the pager to Lab, the 40 s thumbnail.
        activity.onDetectedId(1, 45);
        Host.run(100);
        assertEquals("Lab", Host.shownFrame(activity));
    }

    @Test
    public void handleTogglesTheBottomBar() {
        View bar = activity.findViewById(R.id.bottom_bar);
        float stashed = bar.getTranslationX();
        // The bar starts pushed sideways off its resting place.
        assertTrue(stashed > 0);
        long now = SystemClock.uptimeMillis();
        // Each ACTION_DOWN on the handle toggles the bar; the same down event serves both times.
        activity.findViewById(R.id.handle).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(Host.runUntil(5000, () -> bar.getTranslationX() == 0));
        activity.findViewById(R.id.handle).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(Host.runUntil(5000, () -> bar.getTranslationX() == stashed));
    }

    @Test
    public void aFinishedFrameMovesOnToTheNextVisibleFrameAndAnUnlockedFrameTakesItsPage() {
        // Second 24 lies in the 10 s thumbnail's span, so Opening is shown.
        activity.onDetectedId(1, 24);
        Host.run(100);
        assertEquals("Opening", Host.shownFrame(activity));
        // When Opening finishes, the view moves on to Lab, skipping Bridge at 25 s while Bridge is
        // still disabled.
        assertTrue(Host.runUntil(5000, () -> "Lab".equals(Host.shownFrame(activity))));
        assertFalse(Settings.instance().isFrameEnabled("1:Bridge"));
        assertFalse(Host.thumbEnabled(activity, 2));

        // Second 30 falls in Bridge's span, so the detection unlocks it and makes it the shown,
        // selected frame.
        activity.onDetectedId(1, 30);
        Host.run(100);
        assertEquals("Bridge", Host.shownFrame(activity));
        assertTrue(Host.thumbSelected(activity, 2));
        assertTrue(Host.thumbEnabled(activity, 2));
    }

    @Test
    public void barTurnsGrayFromTheSecondFailureInARow() {
        activity.onError("no database");
        Host.run(50);
        assertFalse(Host.barGray(activity));
        activity.onDetectedId(1, 12);
        // The detection between the failures resets the count, so this failure starts a new run.
        activity.onInitFailed();
        Host.run(50);
        assertFalse(Host.barGray(activity));
        activity.onError("no database");
        Host.run(50);
        // onInitFailed and this error are two failures in a row, so the bar turns gray; the page
        // set by second 12 stays.
        assertTrue(Host.barGray(activity));
        assertEquals(1, Host.pager(activity).getCurrentItem());
    }

    @Test
    public void searchWaitsTheIntervalOfTheSearchState() throws Exception {
        // Reads the live settings object by reflection once the sound-code service runs.
        assertTrue(Host.runUntil(5000, () -> AudioSearch.instance().isSoundCodeServiceRunning()));
        Field field = AudioSearch.class.getDeclaredField("settings");
        field.setAccessible(true);
        AudioSearchSettings settings = (AudioSearchSettings) field.get(AudioSearch.instance());
        activity.onDetectedId(1, 12);
        // Worked sequence: 5000 after the first detection, 7000 after a second one, 3000 after an
        // error.
        assertEquals(5000, settings.searchInterval);
        activity.onDetectedId(1, 13);
        assertEquals(7000, settings.searchInterval);
        activity.onError("no database");
        assertEquals(3000, settings.searchInterval);
    }
}
