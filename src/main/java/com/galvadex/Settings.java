/*
 * Process-wide singleton over the default SharedPreferences. It stores the assembly file path
 * under one fixed key and per-frame enabled flags under caller-supplied names. instance(Context)
 * must run before instance() returns anything but null.
 */
package com.galvadex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

    public static final String PREF_ASSEMBLY = "pref_assembly";

    private static Settings self;

    private Context context;

    private Settings(Context c) {
        context = c;
    }

    /**
     * Only the first call's context is kept; contexts passed later are ignored.
     */
    public static Settings instance(Context c) {
        if (self == null) {
            self = new Settings(c);
        }
        return self;
    }

    public static Settings instance() {
        return self;
    }

    public void setAssemblyFile(String assemblyFile){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PREF_ASSEMBLY, assemblyFile);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    public String getAssemblyFile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "/assembly.json" until a path has been stored.
        return prefs.getString(PREF_ASSEMBLY, "/assembly.json");
    }



    /**
     * Only ever stores true, and no method here clears a flag. Utils passes keys of the form
     * "movieId:frameName".
     */
    public void enableFrame(String frameName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(frameName, true);
        editor.apply();
    }

    public boolean isFrameEnabled(String frameName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Names never enabled read as false.
        return prefs.getBoolean(frameName, false);
    }
}
