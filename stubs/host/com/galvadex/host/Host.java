/*
 * Stand-in for the Android host's clock and screen: runs the main looper as real time passes (the
 * app's own threads sleep in real time), and reads back what the screen shows.
 */
package com.galvadex.host;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvadex.smartscreen.R;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class Host {

    /** Runs a class's Robolectric tests as a program: prints the failures, exits 0 when all pass. */
    public static void runAsProgram(Class<?> tests) {
        Result result = new JUnitCore().run(tests);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper for up to millis of real time, or until done says so. */
    public static boolean runUntil(long millis, BooleanSupplier done) {
        long start = System.nanoTime(), last = start;
        while (!done.getAsBoolean()) {
            long now = System.nanoTime();
            if (now - start > millis * 1_000_000) {
                return false;
            }
            // The main looper moves on only once per loop, about every 10 ms, by the whole
            // milliseconds since the last step, with the remainder kept in last, so a posted
            // message can run up to about 10 ms late, unlike on Android, whose looper runs each
            // message when its time comes.
            ShadowLooper.idleMainLooper((now - last) / 1_000_000, TimeUnit.MILLISECONDS);
            last += (now - last) / 1_000_000 * 1_000_000;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    public static void run(long millis) {
        runUntil(millis, () -> false);
    }

    public static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The name that the fragment of the pager's current page shows. */
    public static String shownFrame(Activity activity) {
        ViewPager pager = pager(activity);
        // This lookup uses the "pager:" tag that the stubbed FragmentPagerAdapter gives, so it
        // would not find fragments tagged in the support library's "android:switcher:" form.
        Fragment page = activity.getFragmentManager().findFragmentByTag("pager:" + pager.getId() + ":"
                + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem()));
        return page == null || page.getView() == null ? null
                : ((TextView) page.getView().findViewById(R.id.name)).getText().toString();
    }

    public static View thumb(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    public static int thumbCount(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    public static boolean thumbEnabled(Activity activity, int position) {
        return thumb(activity, position).findViewById(R.id.image).hasOnClickListeners();
    }

    public static boolean thumbSelected(Activity activity, int position) {
        return thumb(activity, position).findViewById(R.id.border).getVisibility() == View.VISIBLE;
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static int progress(Activity activity) {
        return ((ProgressBar) activity.findViewById(R.id.pb_timer)).getProgress();
    }

    public static boolean barGray(Activity activity) {
        LayerDrawable bar = (LayerDrawable) ((ProgressBar) activity.findViewById(R.id.pb_timer)).getProgressDrawable();
        GradientDrawable progress = (GradientDrawable) ((ClipDrawable) bar.findDrawableByLayerId(android.R.id.progress)).getDrawable();
        return progress.getColor().getDefaultColor() == activity.getResources().getColor(R.color.progress_gray);
    }

    /** One line of what the screen shows. */
    public static String screen(Activity activity) {
        if (pager(activity).getAdapter() == null) {
            return "splash: loading";
        }
        StringBuilder thumbs = new StringBuilder();
        for (int i = 0; i < thumbCount(activity); i++) {
            View thumb = thumb(activity, i);
            thumbs.append(i == 0 ? "" : " ");
            if (thumb == null) {
                thumbs.append("?");
                continue;
            }
            boolean selected = thumbSelected(activity, i);
            thumbs.append(selected ? "[" : "").append(((TextView) thumb.findViewById(R.id.time)).getText())
                    .append(thumbEnabled(activity, i) ? "" : " hidden").append(selected ? "]" : "");
        }
        float x = activity.findViewById(R.id.bottom_bar).getTranslationX();
        return "page " + pager(activity).getCurrentItem() + "/" + pager(activity).getAdapter().getCount()
                + " '" + shownFrame(activity) + "' | thumbs: " + thumbs
                + " | progress " + progress(activity) / 10 * 10 + "% "
                + (barGray(activity) ? "gray" : "red") + (shown(activity, R.id.pb_container) ? "" : " (hidden)")
                + " | sync button " + (shown(activity, R.id.btn_sync) ? "shown" : "hidden")
                + " | bottom bar " + (x == 0 ? "revealed" : "stashed at " + (int) x + "px")
                + (shown(activity, R.id.splash) ? " | splash" : "");
    }
}
