/*
 * Loads the Assembly from the Core singleton on a background executor and hands it to the loader
 * framework on the main thread. No result is cached, so every start of loading runs a fresh fetch.
 */
package com.galvadex.smartscreen;

import android.content.Context;
import android.content.Loader;
import android.os.AsyncTask;

import com.galvadex.Utils;
import com.galvadex.smartscreen.core.Core;
import com.galvadex.smartscreen.core.model.Assembly;

public class AssemblyLoader extends Loader<Assembly> {

    public AssemblyLoader(final Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        new LoaderTask().executeOnExecutor(Utils.THREAD_EXECUTOR);
    }

    class LoaderTask extends AsyncTask<Void, Void, Assembly> {

        @Override
        protected void onPostExecute(Assembly assembly) {
            // onPostExecute runs on the main thread, which is where deliverResult must be called.
            deliverResult(assembly);
        }

        @Override
        protected Assembly doInBackground(Void... params) {
            return Core.instance().getAssembly();
        }

    }

}
