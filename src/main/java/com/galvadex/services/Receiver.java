package com.galvadex.services;

/**
 * Interface to Audio Search API.<br/>
 */
public class Receiver {

    static {
        // JNI interface library
        System.loadLibrary("sl");
    }

    /**
     * Prepare the search system to work
     */
    public static native int fingerprintOpen(int sampleRate);

    /**
     * Close the audio search system
     */
    public native static int fingerprintClose();

    /**
     * Reset audio searcher
     */
    public static native int fingerprintReset();

    /**
     * Pass audio data to search
     */
    public static native int fingerprintPrepare(byte[] pcm);

    /**
     * Builds a fingerprint from the prepared data
     */
    public static native byte[] fingerprintMake();

    /**
     * Match file hash
     *
     * @param pathToArchive - path to local archive
     * @param pathToAudio   - path to file which should be checked
     */
    public static native int[] fingerprintLocalFileCheckHash(String pathToArchive, String pathToAudio);

    /**
     * Search media in local db
     *
     * @param fingerprint - fingerprint in byte array
     */
    public static native int[] fingerprintLocalSearch(byte[] fingerprint, final String path, final String localDatabaseName);
    
}
