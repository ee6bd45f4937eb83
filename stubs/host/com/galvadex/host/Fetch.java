/*
 * An example of a caller of the fetch and the catalog, which the app itself does not call: under
 * Robolectric it starts the server stand-in on a free port, points the HTTP proxy settings at it,
 * runs an AssemblyGetterTask for the given movie id with executeOnExecutor, prints its progress,
 * the files saved to external storage and the frames that Core then loads, then prints the
 * catalog's movies and the rows that MovieChooserDialog shows.
 *   mvn -q test-compile exec:exec@fetch -Dfetch.args="<movie id>"
 */
package com.galvadex.host;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.galvadex.AssemblyGetterTask;
import com.galvadex.Settings;
import com.galvadex.smartscreen.R;
import com.galvadex.smartscreen.core.Core;
import com.galvadex.smartscreen.core.model.Assembly;
import com.galvadex.smartscreen.core.model.Catalog;
import com.galvadex.smartscreen.core.model.Frame;
import com.galvadex.smartscreen.core.model.Movie;
import com.galvadex.smartscreen.core.net.VideoTagApiWrapper;
import com.galvadex.smartscreen.ui.MovieChooserDialog;
import com.galvadex.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The movie id travels from main to the test method, which takes no arguments, through the
 * fetch.movie system property, defaulting to "1". onPostExecute stores the task's result in a
 * one-element array that Host.runUntil polls for up to 30000 ms. If the array is still null then,
 * only the "no answer" note changes; the storage listing, the Core load, the catalog and the
 * chooser rows are still printed afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class Fetch {

    public static void main(String[] args) {
        System.setProperty("fetch.movie", args.length > 0 ? args[0] : "1");
        Host.runAsProgram(Fetch.class);
    }

    @Test
    public void fetch() throws Exception {
        HttpServer server = StubServer.start(new File("stubs/server/data"), new File("target/server"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        String id = System.getProperty("fetch.movie");

        Assembly[] fetched = {null};
        System.out.print("movie " + id + ": progress");
        new AssemblyGetterTask() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                System.out.print(" " + progress[0]);
            }

            @Override
            protected void onPostExecute(Assembly assembly) {
                fetched[0] = assembly;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        Host.runUntil(30000, () -> fetched[0] != null);
        System.out.println(fetched[0] == null ? " ... no answer in 30 s" : "");

        Path storage = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> files = Files.walk(storage)) {
            files.filter(Files::isRegularFile).sorted().forEach(f ->
                    System.out.println("saved " + storage.relativize(f) + " (" + f.toFile().length() + " bytes)"));
        }

        Settings.instance(RuntimeEnvironment.getApplication());
        if (Core.instance(RuntimeEnvironment.getApplication()).loadSettingsFromFile("/" + id + ".json")) {
            System.out.println("loaded '" + Core.instance().getAssembly().getName() + "':");
            for (Frame frame : Core.instance().getAssembly().getFrames()) {
                System.out.println("  frame " + frame.getName() + " " + frame.getStartOffset() + "-" + frame.getEndOffset() + " s"
                        + (frame.isVisible() ? "" : " hidden"));
            }
        }

        Catalog catalog = new VideoTagApiWrapper().getCatalog();
        for (Movie movie : catalog.getMovies().getMovies()) {
            System.out.println("catalog: movie " + movie.getId() + " " + movie.getName());
        }
        MovieChooserDialog dialog = new MovieChooserDialog(Robolectric.buildActivity(Activity.class).setup().get(), catalog);
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.list_chooser);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("chooser row " + i + ": " + ((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
        server.stop(0);
    }
}
