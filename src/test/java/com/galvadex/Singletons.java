package com.galvadex;

import com.galvadex.services.AudioSearch;
import com.galvadex.smartscreen.Logger;
import com.galvadex.smartscreen.ProgressTicker;
import com.galvadex.smartscreen.core.Core;

import java.lang.reflect.Field;

/** Robolectric keeps the app's static fields from test to test: each test starts with none set. */
public class Singletons {

    public static void reset() throws Exception {
        Core.reset();
        AudioSearch.instance(org.robolectric.RuntimeEnvironment.getApplication()).stopSearch();
        Field ticker = ProgressTicker.class.getDeclaredField("self");
        ticker.setAccessible(true);
        if (ticker.get(null) != null) {
            ((ProgressTicker) ticker.get(null)).stop();
        }
        for (Class<?> c : new Class<?>[] {Settings.class, AudioSearch.class, ProgressTicker.class, Logger.class}) {
            set(c, "self", null);
        }
        set(Logger.class, "isDebug", null);
        // an earlier test's Logger would stay the crash handler that a new one chains to
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
