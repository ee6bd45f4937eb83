package com.galvadex.smartscreen.core.model;

import com.google.gson.annotations.SerializedName;

public class Catalog {

	@SerializedName("movies")
	private Movies movies;
	
	public Catalog(Movies m) {
		this.movies = m;
	}
	
	public Movies getMovies() {
		return movies;
	}
};
