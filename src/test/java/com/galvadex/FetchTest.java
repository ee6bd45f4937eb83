/*
 * Runs the assembly fetch, a failing download and the catalog request against a local HTTP server
 * that each test starts on a data folder. The JVM's proxy properties point at that server, so
 * plain http requests made through the JDK's URL connections reach it whatever host they name.
 * Fetches run on the thread pool through a recording subclass of AssemblyGetterTask while the test
 * waits for the assembly. Singletons.reset runs first so static state from earlier tests stays
 * out, and stop shuts the server and clears the proxy.
 */
package com.galvadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.galvadex.host.Host;
import com.galvadex.smartscreen.R;
import com.galvadex.smartscreen.core.Core;
import com.galvadex.smartscreen.core.model.Assembly;
import com.galvadex.smartscreen.core.model.Catalog;
import com.galvadex.smartscreen.core.model.Movie;
import com.galvadex.smartscreen.core.net.DownloadTask;
import com.galvadex.smartscreen.core.net.SimpleDownloadTaskListener;
import com.galvadex.smartscreen.core.net.VideoTagApiWrapper;
import com.galvadex.smartscreen.ui.MovieChooserDialog;
import com.galvadex.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/** Fetching movies from the API and asset server stand-in, reached through the HTTP proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {

    private final File storage = Environment.getExternalStorageDirectory();
    private HttpServer server;

    private void serve(File data) throws Exception {
        // The server gets port 0, and the port it actually holds is read back for the proxy
        // setting; target/server holds the files that downloads are compared against.
        server = StubServer.start(data, new File("target/server"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Before
    public void reset() throws Exception {
        Singletons.reset();
    }

    @After
    public void stop() {
        // Each test calls serve first, since stop needs the server.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A caller's AssemblyGetterTask. */
    static class Getter extends AssemblyGetterTask {
        final List<Integer> progress = new ArrayList<>();
        Assembly assembly;

        @Override
        protected void onPostExecute(Assembly assembly) {
            this.assembly = assembly;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Keeps every published percentage in order; the tests read an empty list as nothing
            // having been downloaded.
            progress.add(values[0]);
        }
    }

    private Getter fetch(String movieId) {
        Getter getter = new Getter();
        // On the thread pool, so the task runs off the test thread while the test waits in
        // Host.runUntil.
        getter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieId);
        assertTrue(Host.runUntil(20000, () -> getter.assembly != null));
        return getter;
    }

    @Test
    public void aMovieIsFetchedDownloadedWhenChangedAndLoaded() throws Exception {
        serve(new File("stubs/server/data"));
        Getter getter = fetch("2");
        assertEquals(2, getter.assembly.getMovieId());
        // The descriptor is saved as 2.json in external storage, and the .zip and .bin files match
        // the served copies byte for byte.
        assertTrue(new File(storage, "2.json").isFile());
        for (String file : new String[] {"sintel/assembly.zip", "sintel/assembly.bin"}) {
            assertArrayEquals(Files.readAllBytes(new File("target/server", file).toPath()), Files.readAllBytes(new File(storage, file).toPath()));
        }
        assertEquals(Integer.valueOf(100), getter.progress.get(getter.progress.size() - 1));
        // A second fetch of the same movie publishes no progress, so unchanged files aren't
        // fetched again.
        assertTrue(fetch("2").progress.isEmpty());

        // Settings is created before Core, as in CoreTest's setup.
        Settings.instance(RuntimeEnvironment.getApplication());
        assertTrue(Core.instance(RuntimeEnvironment.getApplication()).loadSettingsFromFile("/2.json"));
        assertEquals("Sintel", Core.instance().getAssembly().getName());
        CRC32 crc = new CRC32();
        crc.update("Sintel".getBytes());
        // Loading unpacks thumbnails into the files folder named by the CRC32 of the assembly
        // name, here entry 3's picture.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), crc.getValue() + "/3/thumb.png").isFile());
    }

    @Test
    public void aFileNameThatLeavesExternalStorageIsRefused() throws Exception {
        File data = Files.createTempDirectory("movies").toFile();
        // The descriptor's archive and .bin names climb two folders above external storage.
        Files.write(new File(data, "3.json").toPath(),
                "{\"movie_id\":\"3\",\"name\":\"Out\",\"arc_file\":\"../../out.zip\",\"fp_file\":\"../../out.bin\",\"frames\":[]}".getBytes());
        serve(data);
        assertTrue(fetch("3").progress.isEmpty());
        // Neither progress nor a file beyond storage appears, so the names are rejected before
        // anything downloads.
        assertFalse(new File(storage, "../../out.zip").exists());
    }

    @Test
    public void aDownloadThatFailsReportsAnError() throws Exception {
        serve(new File("stubs/server/data"));
        boolean[] error = {false};
        new DownloadTask(new SimpleDownloadTaskListener() {
            @Override
            public void onDownloadTaskError(DownloadTask.DownloadTaskState result) {
                error[0] = true;
            }
        }).execute("http://assets-host.example/data/none.zip", new File(storage, "none.zip").getPath());
        // The test expects this request to fail, which DownloadTask reports through
        // onDownloadTaskError.
        assertTrue(Host.runUntil(10000, () -> error[0]));
    }

    @Test
    public void theCatalogListsTheServersMovies() throws Exception {
        serve(new File("stubs/server/data"));
        Catalog catalog = new VideoTagApiWrapper().getCatalog();
        List<String> movies = new ArrayList<>();
        for (Movie movie : catalog.getMovies().getMovies()) {
            movies.add(movie.getId() + " " + movie.getName());
        }
        // Sorting makes the check independent of the order in which the server lists movies.
        movies.sort(null);
        assertEquals(List.of("1 Tears of Steel", "2 Sintel"), movies);

        MovieChooserDialog dialog = new MovieChooserDialog(Robolectric.buildActivity(Activity.class).setup().get(), catalog);
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.list_chooser);
        assertEquals(2, list.getAdapter().getCount());
        // The dialog's first row must show the first catalog movie's name.
        assertEquals(catalog.getMovies().getMovies().get(0).getName(),
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }
}
