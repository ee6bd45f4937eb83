/*
 * Builds a Movie from a JSON object's name, original-name and logo strings, and each key must be
 * present, since JsonObject.get returns null for a missing one. The id is not read here:
 * MoviesDeserializer sets it from the enclosing key.
 */
package com.galvadex.smartscreen.core.model;

import com.galvadex.smartscreen.JsonKeys;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class MovieDeserializer implements JsonDeserializer<Movie> {

  @Override
  public Movie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Movie movie = new Movie();
    JsonObject jsonObject = json.getAsJsonObject();
    movie.setName(jsonObject.get(JsonKeys.NAME).getAsString());
    movie.setOriginalName(jsonObject.get(JsonKeys.ORIGINAL_NAME).getAsString());
    movie.setLogo(jsonObject.get(JsonKeys.LOGO).getAsString());
    return movie;
  }
	
  
}
