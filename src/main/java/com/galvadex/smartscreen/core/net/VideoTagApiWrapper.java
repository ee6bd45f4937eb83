/*
 * Calls the movie API through a Retrofit proxy of VideoTagService, built once per wrapper, and
 * passes the application id as the "a" query parameter on each request. Retrofit 1 runs such
 * non-callback methods synchronously, so both getters block the calling thread until the response
 * is parsed.
 */
package com.galvadex.smartscreen.core.net;

import com.galvadex.smartscreen.JsonKeys;
import com.galvadex.smartscreen.core.model.Assembly;
import com.galvadex.smartscreen.core.model.Catalog;
import com.galvadex.smartscreen.core.model.Movie;
import com.galvadex.smartscreen.core.model.MovieDeserializer;
import com.galvadex.smartscreen.core.model.Movies;
import com.galvadex.smartscreen.core.model.MoviesDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import retrofit.RestAdapter;

public class VideoTagApiWrapper {
  public static final String API_URL = "http://api-host.example/api/1.0";
  public static final String STORAGE_URL = "http://api-host.example/data/";
	
// application token
  private String appId = "1234567890";
  private VideoTagService service;
  
  public VideoTagApiWrapper() {
    RestAdapter restAdapter = new RestAdapter.Builder()
                                      .setEndpoint(API_URL)
                                      .build();
    service = restAdapter.create(VideoTagService.class);
  }

  public Assembly getMovie(String movieId) {
	  return service.getMovie(appId, movieId);
  }
  
  public Catalog getCatalog() {
	// The catalog is fetched as raw JSON so that its movies object, keyed by id, can be parsed
	// with the custom deserializers instead of the default mapping.
	JsonObject answer = service.getCatalog(appId);
	Gson gson = new GsonBuilder()
              .registerTypeAdapter(Movies.class, new MoviesDeserializer())
              .registerTypeAdapter(Movie.class, new MovieDeserializer())
              .create(); 
	Movies m = gson.fromJson(answer.get(JsonKeys.MOVIES), Movies.class);
	return new Catalog(m);
  }
}
