/*
 * Dialog that lists the movies from a given catalog in a ListView.
 */
package com.galvadex.smartscreen.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import com.galvadex.smartscreen.MoviesAdapter;
import com.galvadex.smartscreen.R;
import com.galvadex.smartscreen.core.model.Catalog;

public class MovieChooserDialog extends Dialog {


    public MovieChooserDialog(Context context, Catalog catalog) {
        super(context);

        setContentView(R.layout.dialog_chooser);

        ListView chooser = (ListView) findViewById(R.id.list_chooser);
        // The adapter is fed the catalog's movie list once, when the dialog is built.
        MoviesAdapter adapter = new MoviesAdapter(getContext(), catalog.getMovies().getMovies());
        chooser.setAdapter(adapter);
    }
}
