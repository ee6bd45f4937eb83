/*
 * Retrofit interface whose paths are appended to the wrapper's endpoint; the catalog comes back as
 * raw JSON and a movie as a Gson-mapped Assembly.
 */
package com.galvadex.smartscreen.core.net;

import com.galvadex.smartscreen.core.model.Assembly;
import com.google.gson.JsonObject;

import retrofit.http.GET;
import retrofit.http.Query;

public interface VideoTagService {

  @GET("/get_catalog.php")
  public JsonObject getCatalog(
      @Query("a") String application
   );   
   
  @GET("/get_movie.php")
  public Assembly getMovie(
      @Query("a") String application, 
      @Query("m") String movieId
   );

}
