/*
 * Holds the audio search settings: a database folder, a database file name and a search interval.
 * Each setter returns this, so calls can be chained. The file name is kept with one leading "/",
 * so the folder followed by the name forms a full path.
 */
package com.galvadex.services;

import android.os.Environment;

import java.io.Serializable;

public class AudioSearchSettings implements Serializable {

    /**
     * Read when each instance is created, so it gives the external storage root at that moment.
     */
    public String localDatabasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public String localDatabaseName = "/fpdb.xmf";
    public int searchInterval = 3000;

    public AudioSearchSettings setSearchInterval(int searchInterval) {
        this.searchInterval = searchInterval;
        return this;
    }

    public AudioSearchSettings setLocalDatabasePath(final String localDatabasePath) {
        this.localDatabasePath = localDatabasePath;
        return this;
    }

    public AudioSearchSettings setLocalDatabaseName(final String localDatabaseName) {
        // Example: "fpdb.xmf" is stored as "/fpdb.xmf", while "/fpdb.xmf" is kept as it is.
        this.localDatabaseName = generateNameWithPrefix(localDatabaseName);
        return this;
    }

    /**
     * When the name starts with "/", that one "/" is removed, so "/a/b.xmf" gives "a/b.xmf". Other
     * names are returned unchanged.
     */
    public String generateNameWithOutPrefix(final String nameOfDb) {
        String result = nameOfDb;
        if (nameOfDb.startsWith("/")) {
            result = nameOfDb.substring(1);
        }
        return result;
    }

    private String generateNameWithPrefix(String nameOfDb) {
        String prefix = "";
        if (!nameOfDb.startsWith("/")) {
            prefix = "/";
        }
        return prefix + nameOfDb;
    }

}
