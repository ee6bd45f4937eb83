/*
 * Adapts a list of Movie objects to rows of the platform's one-line list item, showing each
 * movie's name in its row.
 */
package com.galvadex.smartscreen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvadex.smartscreen.core.model.Movie;

import java.util.List;

/**
 * Rows of the movie chooser: each movie's name.
 */
public class MoviesAdapter extends ArrayAdapter<Movie> {

    public MoviesAdapter(Context context, List<Movie> movies) {
        // That built-in row layout is a single TextView, which the cast in getView relies on.
        super(context, android.R.layout.simple_list_item_1, movies);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The name is set explicitly; otherwise the row would show the text ArrayAdapter derives
        // from toString.
        view.setText(getItem(position).getName());
        return view;
    }
}
