/*
 * Wraps the Movies collection parsed from a catalog response; VideoTagApiWrapper builds it around
 * the custom-deserialized movies.
 */
package com.galvadex.smartscreen.core.model;

import com.galvadex.smartscreen.JsonKeys;
import com.google.gson.annotations.SerializedName;

public class Catalog {

	@SerializedName(JsonKeys.MOVIES)
	private Movies movies;
	
	public Catalog(Movies m) {
		this.movies = m;
	}
	
	public Movies getMovies() {
		return movies;
	}
};
