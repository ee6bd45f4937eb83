/*
 * The start: runs MainActivity under Robolectric as Android would, with the microphone hearing the
 * sample movie from the given offset (or silence), and prints what the screen shows as it changes.
 *   mvn -q test-compile exec:exec@start -Dstart.args="[offset seconds|silence] [seconds to run]"
 */
package com.galvadex.host;

import com.galvadex.smartscreen.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w1280dp-h720dp")
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.offset", args.length > 0 ? args[0] : "silence");
        System.setProperty("start.seconds", args.length > 1 ? args[1] : "30");
        Host.runAsProgram(Start.class);
    }

    @Test
    public void start() throws Exception {
        String offset = System.getProperty("start.offset", "silence");
        System.out.println("microphone: " + (offset.equals("silence") ? "silence" : "the movie from " + offset + " s"));
        Microphone.play(offset.equals("silence") ? null : Microphone.SOUNDTRACK, offset.equals("silence") ? 0 : Integer.parseInt(offset));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long start = System.currentTimeMillis();
        String[] last = {""};
        Host.runUntil(Long.parseLong(System.getProperty("start.seconds", "30")) * 1000, () -> {
            String screen = Host.screen(activity);
            if (!screen.equals(last[0])) {
                System.out.printf("%5.1fs %s%n", (System.currentTimeMillis() - start) / 1000.0, screen);
                last[0] = screen;
            }
            return false;
        });
    }
}
