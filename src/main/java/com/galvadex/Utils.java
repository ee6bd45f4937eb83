/*
 * Static helpers used across the app: time formatting, colour helpers, a frame-visibility check,
 * copying assets to storage, listing thumbnails, dp conversion, and a thread-per-task executor.
 * The visibility check combines the current assembly from Core with user choices kept in Settings.
 * The thumbnail methods read subdirectories of the app files directory named after a CRC32 value.
 */
package com.galvadex;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.galvadex.smartscreen.core.Core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;

public class Utils {

    public static String ARCHIVE_FILENAME = "assembly.mp3";
    public static String JSON_FILENAME = "assembly.json";
    public static String FINGERPRINT_FILENAME = "assembly.bin";

    /**
     * Every execute starts a brand-new thread, with no pooling or queue.
     */
    public static final Executor THREAD_EXECUTOR = new ThreadExecutor();

    /**
     * Example: 3725 s gives sec 5, then 62 min gives min 2, then hr 1, so "01:02:05". Hours are
     * not wrapped, so 100 hours prints "100".
     */
    public static String getPrettyTime(long seconds) {
        int sec = (int) (seconds % 60);
        seconds /= 60;
        int min = (int) (seconds % 60);
        seconds /= 60;
        int hr = (int) seconds;

        return String.format("%02d", hr) + ":" + String.format("%02d", min) +
               ":" + String.format("%02d", sec);
    }

    /**
     * The caller must still set duration and listeners. ArgbEvaluator blends each channel
     * separately rather than the colours as raw integers.
     */
    public static ValueAnimator getColorAnimator(int startColor, int endColor) {
        ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(startColor, endColor);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        return colorAnimation;

    }

    public static int getSemiTransparentColor(int color) {
        // Replaces the alpha with 150 out of 255 and keeps RGB; the original alpha is discarded.
        return Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Any drawable other than a ColorDrawable yields 0, which is fully transparent black.
     */
    public static int getDrawableColor(Drawable drawable) {
        int color = 0;
        if (drawable instanceof ColorDrawable) {
            color = ((ColorDrawable)drawable).getColor();
        }
        return color;
    }

    /**
     * True if the frame is visible, is an intro frame, or was enabled in Settings under
     * "movieId:frameName" (for example "7:credits"). It relies on Core holding an assembly, on
     * Settings.instance(Context) having run, and on position being a valid frame index.
     */
    public static boolean isFrameEnabled(int position) {
        return Core.instance().getAssembly().getFrames().get(position).isVisible()
               || Core.instance().getAssembly().getFrames().get(position).isIntroFrame() ||
               Settings.instance().isFrameEnabled(Core.instance().getAssembly().getMovieId() + ":" +
                                                  Core.instance().getAssembly().getFrames().get(position).getName());
    }


    // copies file specified by "filename" in app assets folder to "output" on sd card
    // creates missing parent directories of "output"
    public static void saveFileFromAssetsToSd(Context c, String filename, String output) throws IOException {

        InputStream in = c.getAssets().open(filename);
        BufferedInputStream bis = new BufferedInputStream(in);
        File file = new File(output);
        // The mkdirs result is not checked; directories that already exist are fine.
        file.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(output);
        byte[] buf = new byte[1024];
        int length;
        // A BufferedInputStream read into a non-empty buffer blocks for at least one byte, so the
        // loop ends only at end of stream (-1).
        while ((length = bis.read(buf)) > 0) {
            os.write(buf, 0, length);
        }

        os.flush();
        os.close();
        bis.close();
        in.close();
    }

    /**
     * Loads the whole asset into memory as text. Both the copy to StringWriter and FileWriter use
     * the platform default charset.
     */
    public static void saveTextFileFromAssetsToSd(Context c, String filename, String output) throws IOException {
        InputStream in = c.getAssets().open(filename);

        StringWriter writer = new StringWriter();
        IOUtils.copy(in, writer);
        in.close();

        File file =new File(output);
        file.getParentFile().mkdirs();
        FileWriter outWriter = new FileWriter(file);

        outWriter.write(writer.toString());
        outWriter.flush();
        outWriter.close();
    }

    /**
     * Returns one File per visible subdirectory of filesDir/<crc value>. Each entry is thumb.png
     * if it exists, otherwise the thumb.jpg path, whether or not that file exists.
     */
    public static List<File> getThumbs(Context c, CRC32 crc32) {

        List<File> dirs = new ArrayList<>();
        // no folder yet for this checksum: no thumbnails
        File[] listed = listDirs(c, crc32);
        if (listed != null) {
            Collections.addAll(dirs, listed);
        }
        // Orders by name length first, then lexically, so numeric names sort numerically: "2"
        // comes before "10", which a plain string sort would reverse.
        Collections.sort(dirs, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                if (file.getName().length() < file2.getName().length()) {
                    return -1;
                }
                else if (file.getName().length() > file2.getName().length()) {
                    return 1;
                }
                else {
                    return file.getName().compareTo(file2.getName());
                }
            }
        });

        List<File> dataset = new ArrayList<>();
        for (int i = 0; i < dirs.size(); i++) {
            File thumb = new File(dirs.get(i) + "/thumb.png");
            if (!thumb.exists()) {
                thumb = new File(dirs.get(i) + "/thumb.jpg");
            }
            dataset.add(thumb);
        }

        return dataset;
    }
    public static File[] listDirs(Context c, CRC32 crc32) {
        // The directory name is the CRC value in decimal. listFiles returns null when the
        // directory is missing, and hidden entries and plain files are skipped.
        return new File(c.getFilesDir() + "/" + crc32.getValue()).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && !pathname.isHidden();
            }
        });
    }

    public static final int dpToPx(float dp, Resources resources) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Truncates rather than rounds. For example, 1.5 dp at density 1.5 is 2.25 px, which
        // becomes 2; 10 dp at density 2 becomes 20.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    private static class ThreadExecutor implements Executor {

        @Override
        public void execute(Runnable r) {
            new Thread(r).start();
        }
    }
}
