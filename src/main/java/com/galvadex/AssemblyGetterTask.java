/*
 * Fetches the assembly for a video ID in the background, saves it as JSON in external storage, and
 * ensures the local archive matches the assembly's MD5 hash. When the archive is missing or its
 * hash differs, the archive is downloaded first, and its listener then starts the fingerprint
 * download. Meanwhile doInBackground polls a shared flag every 100 ms until the fingerprint
 * listener sets it. Both downloads report progress through publishProgress, and subclasses supply
 * the UI callbacks.
 */
package com.galvadex;

import android.os.AsyncTask;
import android.os.Environment;

import com.galvadex.smartscreen.core.model.Assembly;
import com.galvadex.smartscreen.core.net.DownloadTask;
import com.galvadex.smartscreen.core.net.DownloadTaskListener;
import com.galvadex.smartscreen.core.net.SimpleDownloadTaskListener;
import com.galvadex.smartscreen.core.net.VideoTagApiWrapper;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 *  Takes a video ID, queries its assembly from the server and saves the assembly JSON to the SD card.
 *  If the local archive is missing or its MD5 does not match, the archive and fingerprint files are downloaded.
 */
public abstract class AssemblyGetterTask extends AsyncTask<String, Integer, Assembly> {

    /**
     * Shared by doInBackground and both listeners; it is assigned before any download starts, so
     * the callbacks always see the fetched assembly.
     */
    private Assembly newAssembly;
    /**
     * Written by download callbacks and polled by doInBackground; it becomes true only when the
     * whole archive-then-fingerprint chain has ended.
     */
    private boolean downloadsCompleted = false;
    private DownloadTaskListener fingerprintListener;
    private DownloadTaskListener archiveListener;

    @Override
    protected Assembly doInBackground(String... params) {

        // Listeners must exist before any DownloadTask is constructed, because each task receives
        // its listener at construction.
        initListeners();
        // Only the first parameter is used, as the video ID.
        newAssembly = new VideoTagApiWrapper().getMovie(params[0]);

        try { // write to file
            String convertedMovie = new Gson().toJson(newAssembly);

            // The name comes from the movie ID, so ID "42" gives "42.json" in the storage root. A
            // write failure is only printed, and the hash check still runs.
            FileWriter writer = new FileWriter(storageFile(newAssembly.getMovieId() + ".json"));
            try {
                writer.write(convertedMovie);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null hash means the archive could not be opened or read.
        String hash = calculateMd5();

        // A matching hash skips both downloads and returns at once. A missing archive (null hash)
        // or a different hash starts the download chain.
        if (hash == null || !hash.equals(newAssembly.getArchiveHash())) {
            File archive;
            try {
                archive = storageFile(newAssembly.getArchiveFile());
            } catch (IOException e) {
                e.printStackTrace();
                // If the archive name resolves outside storage, nothing is downloaded and the
                // assembly is returned as is.
                return newAssembly;
            }
            DownloadTask archiveTask = new DownloadTask(archiveListener);
            archiveTask.execute("http://assets-host.example/data/" + newAssembly.getArchiveFile(), archive.getAbsolutePath());

            // Blocks this background thread until the fingerprint download (started by the archive
            // listener) completes or is abandoned. An interrupt does not end the wait.
            while (!downloadsCompleted) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return newAssembly;
    }

    /**
     * Returns the MD5 of the archive file as lower-case hex (32 characters), or null on any
     * exception. Because the comparison with getArchiveHash is case-sensitive, the server's hash
     * must also be lower-case to match.
     */
    private String calculateMd5() {
        String md5 = null;
        try {
            File assemblyFile = storageFile(newAssembly.getArchiveFile());
            FileInputStream in = new FileInputStream(assemblyFile);
            try {
                md5 = new String(Hex.encodeHex(DigestUtils.md5(in)));
            } finally {
                in.close();
            }
        } catch (Exception e) {}
        return md5;
    }

    /**
     * Resolves a name under the external storage root and rejects any name whose canonical path
     * leaves it. For example, "../x" resolves to the root's parent and throws. A name that
     * resolves to the root itself also fails, because of the appended separator.
     */
    private static File storageFile(String name) throws IOException {
        File base = Environment.getExternalStorageDirectory();
        File file = new File(base, name);
        if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private void initListeners() {

        // Completion of the fingerprint download is the only normal way the wait loop ends.
        fingerprintListener = new SimpleDownloadTaskListener() {
            @Override
            public void onDownloadTaskComplete(DownloadTask.DownloadTaskState result) {
                downloadsCompleted = true;
            }

            @Override
            public void onProgressUpdate(DownloadTask.DownloadTaskState state) {
                // Float division avoids truncating to 0. For example, current 512 of total 2048
                // gives 0.25 × 100 = 25.
                publishProgress((int) (((float) state.getCurrent() / state.getTotal()) * 100));
            }
        };

        // Chains the fingerprint download after the archive finishes. Each file reports its own
        // 0..100 progress, so the bar restarts for the second file.
        archiveListener = new SimpleDownloadTaskListener() {
            @Override
            public void onDownloadTaskComplete(DownloadTask.DownloadTaskState result) {
                File fingerprint;
                try {
                    fingerprint = storageFile(newAssembly.getFingerprintFile());
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without this, doInBackground would wait forever, since no fingerprint
                    // download will ever complete.
                    downloadsCompleted = true;
                    return;
                }
                DownloadTask fingerprintTask = new DownloadTask(fingerprintListener);
                fingerprintTask.execute("http://assets-host.example/data/" + newAssembly.getFingerprintFile(), fingerprint.getAbsolutePath());
            }

            @Override
            public void onProgressUpdate(DownloadTask.DownloadTaskState state) {
                publishProgress((int) (((float) state.getCurrent() / state.getTotal()) * 100));
            }
        };

    }

    /**
     * Called asynchronously after assembly is uploaded to sd card
     *
     * @param assembly loaded assembly with filled json metadata
     */
    @Override
    protected abstract void onPostExecute(Assembly assembly);

    /**
     * Called synchronously before assembly uploading started
     */
    @Override
    protected abstract void onPreExecute();

    /**
     *  Update assembly files download progress
     * @param progress progress value on scale 0..100
     */
    @Override
    protected abstract void onProgressUpdate(Integer... progress);
}
