/*
 * Checks the debug Logger: entries go both to logcat under the package tag and to a log file in
 * external storage, and an uncaught exception writes the crash and moves the file to a name with a
 * digit suffix. Each test starts from Singletons.reset and a logger created in debug mode.
 */
package com.galvadex.smartscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import com.galvadex.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    private final File log = new File(Environment.getExternalStorageDirectory(), "com.galvadex.smartscreen.log");
    private Logger logger;

    @Before
    public void debugLogger() throws Exception {
        Singletons.reset();
        logger = Logger.instance(RuntimeEnvironment.getApplication(), true);
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void entriesGoToLogcatAndTheFileUnderOneHeader() throws Exception {
        logger.i("playing %d", 42);
        logger.w("late");
        String text = read(log);
        // Equal first and last positions mean the package header appears at most once across both
        // entries.
        assertEquals(text.indexOf("APP_PACKAGE: com.galvadex.smartscreen"), text.lastIndexOf("APP_PACKAGE"));
        // Each entry line carries class.method:line, then text with a number in parentheses,
        // before the message; the file must end with the warning's line.
        assertTrue(text, text.matches("(?s).*\\[DebugLogTest\\.entriesGoToLogcatAndTheFileUnderOneHeader:\\d+; [^;]+\\(\\d+\\)\\]: playing 42\n.*late\n"));
        boolean info = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.galvadex.smartscreen")) {
            // Only an INFO entry ending in the formatted message counts.
            info |= item.msg.endsWith("playing 42") && item.type == Log.INFO;
        }
        assertTrue(info);
    }

    @Test
    public void anUncaughtCrashIsWrittenAndTheFileKeptUnderADatedName() throws Exception {
        logger.d("before");
        logger.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertFalse(log.exists());
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("com\\.galvadex\\.smartscreen_\\d+\\.log"));
        assertEquals(1, saved.length);
        assertTrue(read(saved[0]).contains("IllegalStateException: boom"));
    }

    @Test
    public void theLoggerAskedForBeforeItIsSetUpIsNull() throws Exception {
        Singletons.reset();
        // Without instance(context, …) after the reset, instance() gives null rather than creating
        // a logger.
        assertNull(Logger.instance());
    }
}
