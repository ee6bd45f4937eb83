/*
 * Mutable list of movies; getMovies returns the held list itself, so callers see later additions.
 */
package com.galvadex.smartscreen.core.model;

import java.util.ArrayList;
import java.util.List;

public class Movies {

	private List<Movie> movies = new ArrayList<Movie>();

	public void addMovie(Movie movie) {
		movies.add(movie);
	}

	public List<Movie> getMovies() {
		return movies;
	}
};
