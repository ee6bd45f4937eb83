/*
 * Shows a loaded assembly's visible frames as swipeable pages above a horizontal thumbnail strip,
 * and keeps the shown frame in step with audio search results. onCreate starts the assembly
 * loader. onLoadFinished hashes the assembly name, builds the visible frames, wires the pager and
 * thumbnails, then starts the search. Each detection either moves to the frame matching the
 * reported offset and restarts the progress ticker, or counts as a failure that resets the search
 * interval; a finished tick advances to the next visible frame. Dragging the pager or tapping a
 * thumbnail sets disableSync so detections stop moving frames until the sync button is pressed.
 */
package com.galvadex.smartscreen.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.galvadex.Settings;
import com.galvadex.Utils;
import com.galvadex.services.AudioSearch;
import com.galvadex.services.AudioSearchListener;
import com.galvadex.services.AudioSearchSettings;
import com.galvadex.smartscreen.AssemblyLoader;
import com.galvadex.smartscreen.AudioSearchTaskState;
import com.galvadex.smartscreen.Logger;
import com.galvadex.smartscreen.ProgressTicker;
import com.galvadex.smartscreen.R;
import com.galvadex.smartscreen.ThumbAdapter;
import com.galvadex.smartscreen.core.Core;
import com.galvadex.smartscreen.core.model.Assembly;
import com.galvadex.smartscreen.core.model.Catalog;
import com.galvadex.smartscreen.core.model.Frame;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

public class MainActivity extends Activity implements ProgressTicker.ProgressTickerListener,
        LoaderManager.LoaderCallbacks<Assembly>, Palette.PaletteAsyncListener, AudioSearchListener {

    public static final String TAG = "AudioSearchDemo";

    private boolean bound = false;

    /**
     * Id of the assembly loader.
     */
    public static final int LOADER_ID = 0;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private ProgressBar progressBar;
    private AQuery aq;
    private List<File> thumbsList;
    private RecyclerView recyclerView;
    private ThumbAdapter adapter;
    private Frame current;
    private FAB btnSync;
    /**
     * CRC32 of the assembly name, set in onLoadFinished and passed to Utils.getThumbs to select
     * the thumbnail files.
     */
    private CRC32 hash;
    private Catalog catalog;
    private ImageButton bottomBarHandle;
    private LinearLayout bottomBar;
    /**
     * Bottom bar translation for spring value 0; mStashPx below is the translation for value 1.
     */
    private float mRevealPx;
    private float mStashPx;
    private Spring spring;

    private boolean mFpServiceUnavailableEventSent = false;
    private AudioSearchTaskState state = new AudioSearchTaskState();
    private AudioSearchSettings as_settings;
    private int failsCount = 0;
    private int oldFrame;
    /**
     * Together with lastFoundOffset, records when and at which shift the last positive detection
     * arrived, so handleEvent can tolerate later misses.
     */
    private long lastSuccessfulSearchTime = 0;
    private int lastFoundOffset = 0;
    private boolean disableSync = false;
    private boolean alreadyFoundSomething = false;

    /**
     * Replaced on every accepted detection, because a cancelled Timer cannot schedule again; its
     * only task stops the ticker after STOP_TIME.
     */
    private Timer timer = new Timer("timer");

    private ServiceConnection sConn;

    /**
     * 40 seconds in milliseconds, the delay after the last accepted detection before the ticker is
     * stopped.
     */
    public static final int STOP_TIME = 40 * 1000;
    /**
     * Set once the search has started, so onStart restarts it after onStop has released
     * AudioSearch.
     */
    private boolean searchWasRunning = false;
    /**
     * Shift from the latest onDetectedId, read by handleEvent rather than passed to it.
     */
    private int audio_track_shift;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These singletons get the context here, so later calls can use the argument-free
        // instance().
        Settings.instance(this);
        Core.instance(this);

        Logger.instance(this, true);

        setContentView(R.layout.activity_main);
        bottomBarHandle = (ImageButton) findViewById(R.id.handle);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);


        Resources resources = getResources();
        mRevealPx = Utils.dpToPx(0, resources);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen width minus Utils.dpToPx(56), so at full stash only the last 56 dp of the bar
        // stay on screen.
        mStashPx = size.x - Utils.dpToPx(56, resources);

        SpringSystem springSystem = SpringSystem.create();
        spring = springSystem.createSpring();
        // Starting at 0 with end value 1 makes the bar slide from reveal to stash as soon as the
        // activity is created.
        spring.setCurrentValue(0).setEndValue(1).addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float val = (float) spring.getCurrentValue();

                float minTranslate = mRevealPx;
                float maxTranslate = mStashPx;
                float range = maxTranslate - minTranslate;

                // Linear map of the spring value: with reveal 0 and stash 912 px, a value of 0.5
                // gives a translation of 456 px.
                float xTranslate = (val * range) + minTranslate;

                bottomBar.setTranslationX(xTranslate);

                // The handle rotations run only when the current value lands exactly on 0 or 1.
                if (val == 0) {
                    aq.id(R.id.handle).animate(R.anim.rotate_180);
                }

                if (val == 1) {
                    aq.id(R.id.handle).animate(R.anim.rotate_180_to_360);
                }
            }
        });

        // The toggle happens on ACTION_DOWN, and returning true consumes every event so the button
        // does nothing else with the touch.
        bottomBarHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        togglePosition();
                        break;
                }
                return true;
            }
        });

        aq = new AQuery(this);
        btnSync = (FAB) findViewById(R.id.btn_sync);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        LoaderManager lm = getLoaderManager();

        // Runs AssemblyLoader; the result arrives in onLoadFinished, which does the rest of the
        // setup.
        lm.initLoader(LOADER_ID, null, this);
    }

    private void togglePosition() {
        // Reads the end value, not the current one, so a tap mid-animation reverses the target at
        // once.
        double currentValue = spring.getEndValue();
        spring.setEndValue(currentValue == 1 ? 0 : 1);
    }

    /**
     * Called from onLoadFinished, after an assembly has been loaded.
     */
    private void initViews() {

        aq.id(R.id.btn_sync).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes disableSync(): unpauses the ticker, hides the button and slides the
                // progress container back in; the next accepted detection moves frames again.
                ProgressTicker.instance(MainActivity.this).unpause();
                disableSync = false;
                btnSync.hide(true);
                aq.id(R.id.pb_container).animate(R.anim.abc_slide_in_top).getView().setVisibility(View.VISIBLE);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.pb_timer);

        // Create the adapter that will return a fragment for each visible frame.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);

        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateContainer();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only a user drag disables sync; the programmatic setCurrentItem calls in
                // changeCurrentFrame never enter the dragging state.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    disableSync();
                }
            }
        });
    }

    /**
     * Pins the current frame: detections stop moving the pager, the sync button appears, the
     * progress container slides out if shown and the ticker stops.
     */
    private void disableSync() {
        disableSync = true;
        if (!btnSync.isVisible())
            btnSync.show(true);
        if (aq.id(R.id.pb_container).getView().getVisibility() == View.VISIBLE)
            aq.id(R.id.pb_container).animate(R.anim.abc_slide_out_top);
        aq.id(R.id.pb_container).visibility(-1);
        ProgressTicker.instance(this).stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onStart() {
        // Settings are rebuilt on every start, and the search is prepared asynchronously with this
        // activity as listener.
        as_settings = new AudioSearchSettings();

        as_settings.localDatabaseName = "/tearsofsteel/assembly.bin";
        AudioSearch.instance(this).prepareAsync(as_settings, this);
        if (searchWasRunning) {
            startSearch();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Releases the search service and stops the ticker while hidden; onStart prepares both
        // again.
        AudioSearch.release();
        ProgressTicker.instance(this).stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // the stop task would point the ticker back at this activity
        timer.cancel();
        super.onDestroy();
    }


    /**
     * Thumbnails are indexed by position in the full frame list, while pager pages are indexed by
     * visible frame, so clicks and selections convert between the two.
     */
    private void fillContainer() {
        thumbsList = Utils.getThumbs(this, hash);
        ThumbAdapter.OnItemClickListener itemClickListener = new ThumbAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The click position indexes all frames and is converted to a visible index before
                // moving the pager.
                Frame frame = Core.instance().getAssembly().getFrames().get(position);

                int actualPosition = Core.instance().getAssembly().getVisibleFrameIndex(frame);

                mViewPager.setCurrentItem(actualPosition, true);
                updateContainer();
                // Disabling sync after the jump keeps the chosen frame from being overridden by
                // the next detection.
                disableSync();
            }
        };
        adapter = new ThumbAdapter(thumbsList, itemClickListener);
        recyclerView.setAdapter(adapter);
        updateContainer();
    }

    private void updateContainer() {
        // Maps the current page to its index among all frames, so the matching thumbnail is
        // highlighted and decoded.
        int actualIndex = Core.instance().getAssembly().getActualFrameIndex(Core.instance().getAssembly().getVisibleFrames().get(mViewPager.getCurrentItem()));
        adapter.setSelected(actualIndex);
        adapter.notifyDataSetChanged();
        Bitmap bm = BitmapFactory.decodeFile(thumbsList.get(actualIndex).getPath());
        // The palette arrives asynchronously in onGenerated, which recolours the strip and
        // progress container.
        Palette.generateAsync(bm, this);
    }

    /**
     * Called when the ticker finishes a frame; moves to the next visible page and ticks through
     * its length from its start offset. On the last page get throws, the exception is caught and
     * nothing changes.
     */
    @Override
    public void onFinished() {
        int next = mViewPager.getCurrentItem() + 1;
        try {
            Frame nextVisibleFrame = Core.instance().getAssembly().getVisibleFrames().get(next);

            changeCurrentFrame(Core.instance().getAssembly().getActualFrameIndex(nextVisibleFrame));
            int sleepTime = nextVisibleFrame.getEndOffset() - nextVisibleFrame.getStartOffset();
            ProgressTicker.instance(this).start(nextVisibleFrame.getStartOffset(), sleepTime, nextVisibleFrame.getStartOffset());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressUpdate(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public Loader<Assembly> onCreateLoader(int id, Bundle args) {
        // Only LOADER_ID yields a loader; any other id returns null.
        Loader<Assembly> loader = null;
        if (id == LOADER_ID) {
            loader = new AssemblyLoader(this);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Assembly> loader, Assembly data) {
        // With null data the views are never initialised; the assembly itself is read from Core
        // rather than from data.
        if (data != null) {
            hash = new CRC32();
            hash.update(Core.instance().getAssembly().getName().getBytes());
            Core.instance().getAssembly().initVisibleFrames();
            // The first visible frame becomes current before the pager exists; getItem reassigns
            // it as pages are built.
            current = Core.instance().getAssembly().getVisibleFrames().get(0);
            initViews();
            fillContainer();
            startSearch();
        }
    }

    private void startSearch() {
        AudioSearch.instance().startSearch();
        searchWasRunning = true;
    }

    @Override
    public void onLoaderReset(Loader<Assembly> loader) {

    }

    @Override
    public void onGenerated(Palette palette) {
        // Animates from the progress container's current background colour to a semi-transparent
        // muted palette colour, tinting the strip and the container on each step.
        int colorFrom = Utils.getDrawableColor(aq.id(R.id.pb_container).getView().getBackground());
        // 0x000000 is returned when the palette has no muted swatch.
        int orig = palette.getMutedColor(0x000000);
        int colorTo = Utils.getSemiTransparentColor(orig);
        ValueAnimator animator = Utils.getColorAnimator(colorFrom, colorTo);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (int) animation.getAnimatedValue();
                aq.id(R.id.recycler).getView().getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                aq.id(R.id.pb_container).getView().setBackgroundColor(color);
            }
        });
        animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animator.start();
        // The splash is hidden on the first palette, that is, once the first thumbnail has been
        // shown.
        if (aq.id(R.id.splash).getView().getVisibility() == View.VISIBLE) {
            aq.id(R.id.splash).animate(R.anim.slide_out_down).visibility(-2);
        }
    }

    @Override
    public void onDetectedId(int result, int shift) {
        Log.d("ololog", "detected " + result);
        // Stored before handleEvent because handleEvent and its frame lookup read the field.
        audio_track_shift = shift;
        handleEvent(result);
    }

    @Override
    public void onInitFailed() {
        audioSearchFail();
    }

    @Override
    public void onError(String message) {
        audioSearchFail();
    }

    @Override
    public void onServicePrepared() {
        Log.d("ololog", "service prepared");
    }

    /**
     * A positive id is accepted and recorded. A non-positive id is also accepted when something
     * was found before, the shift has not gone back, and the seconds since the last success are at
     * least the shift difference. Example: last found at shift 100, a miss reporting 110 arriving
     * 12 s later passes (12 ≥ 10), but 5 s later it fails (5 < 10).
     */
    private void handleEvent(int audio_track_ID) {
        if (audio_track_ID > 0) {
            alreadyFoundSomething = true;
            lastSuccessfulSearchTime = System.currentTimeMillis();
            lastFoundOffset = audio_track_shift;
        } else {
            long current_time = System.currentTimeMillis();
            long elapsed = (current_time - lastSuccessfulSearchTime) / 1000;

            if (!(elapsed >= audio_track_shift - lastFoundOffset &&
                    audio_track_shift - lastFoundOffset >= 0 &&
                    alreadyFoundSomething)) {

                audioSearchFail();
                return;
            }
        }

        // While sync is disabled, results are still recorded above, but the frame, ticker and
        // failsCount stay unchanged.
        if (!disableSync) {
            timer.cancel();    // Terminates this timer,discarding any currently scheduled tasks.
            timer.purge();    // Removes all cancelled tasks from this timer's task queue.
            timer = new Timer("timer");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ProgressTicker.instance(MainActivity.this).stop();
                }
            }, STOP_TIME);

            oldFrame = mViewPager.getCurrentItem();

            // findFrameByOffset yields an index into all frames, which changeCurrentFrame converts
            // to a page.
            changeCurrentFrame(Core.instance().getAssembly().findFrameByOffset(audio_track_shift));

            state.markSuccess();
            as_settings.setSearchInterval(state.getInterval());
            failsCount = 0;
            // Red marks a recent success; audioSearchFail switches to gray after repeated
            // failures.
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_red));
            progressBar.setVisibility(View.VISIBLE);
            ProgressTicker.instance(this).unpause();

            // Reads the page that changeCurrentFrame just selected, and starts the ticker at that
            // frame's start with the detected shift as the current position.
            int sleepTime = Core.instance().getAssembly().getVisibleFrames().get(mViewPager.getCurrentItem()).getEndOffset() -
                    Core.instance().getAssembly().getVisibleFrames().get(mViewPager.getCurrentItem()).getStartOffset();
            ProgressTicker.instance(this).start(Core.instance().getAssembly().getVisibleFrames().get(mViewPager.getCurrentItem()).getStartOffset(),
                    sleepTime, audio_track_shift);
        }
    }

    /**
     * Frames are enabled under the key movieId:frameName. A frame that was not enabled yet is
     * marked as last opened, enabled, and the visible list and pager rebuilt before the pager
     * moves to it; any exception is printed and the pager stays put.
     */
    private void changeCurrentFrame(int itemNumber) {
        try {
            String key = Core.instance().getAssembly().getMovieId() + ":" + Core.instance().getAssembly().getFrames().get(itemNumber).getName();
            boolean unlocked = !Settings.instance().isFrameEnabled(key);
            if (unlocked) {
                adapter.setLastOpenedFrame(itemNumber);
                Settings.instance().enableFrame(key);
                Core.instance().getAssembly().initVisibleFrames();
                mSectionsPagerAdapter.notifyDataSetChanged();
            }
            int position = Core.instance().getAssembly().getVisibleFrameIndex(Core.instance().getAssembly().getFrames().get(itemNumber));
            // An unlocked frame can take the current position, where no onPageSelected fires.
            if (unlocked && position == mViewPager.getCurrentItem()) {
                updateContainer();
            }
            mViewPager.setCurrentItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void audioSearchFail() {
        // Resets the search state and applies its interval to the settings.
        state.clearState();
        as_settings.setSearchInterval(state.getInterval());
        failsCount++;

        // Gray only from the second failure in a row; a success resets failsCount to 0.
        if (failsCount > 1)
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_gray));
    }

    /**
     * A {@link android.support.v13.app.FragmentPagerAdapter} that returns a
     * fragment corresponding to one of the sections/tabs/pages.
     */

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Also updates the activity's current field as a side effect of building a page.
            current = Core.instance().getAssembly().getVisibleFrames().get(position);

            // The fragment gets the frame's index among all frames, not the page position.
            return FrameFragment.newInstance(Core.instance().getAssembly().getActualFrameIndex(current),
                    MainActivity.this);
        }

        // A page is kept per frame, so pages move with their frames when a frame is enabled.
        @Override
        public long getItemId(int position) {
            return Core.instance().getAssembly().getActualFrameIndex(Core.instance().getAssembly().getVisibleFrames().get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so notifyDataSetChanged after enabling a frame
            // rebuilds the pages and inserts the new frame.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // One page per visible frame, so the count grows as frames are enabled.
            return Core.instance().getAssembly().getVisibleFramesCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

}
