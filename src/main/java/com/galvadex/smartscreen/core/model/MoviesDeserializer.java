/*
 * Reads movies from a JSON object keyed by movie id rather than from an array. Each value is
 * deserialized through the context, which uses the registered MovieDeserializer, and is then given
 * its key as id, so {"7": {...}} yields a movie with id "7".
 */
package com.galvadex.smartscreen.core.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class MoviesDeserializer implements JsonDeserializer<Movies> {

  @Override
  public Movies deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
	Movies m = new Movies();
    JsonObject jsonObject = json.getAsJsonObject();
    for(Map.Entry<String, JsonElement> item: jsonObject.entrySet()) {
    	Movie movie = context.deserialize(item.getValue(), Movie.class);
    	movie.setId(item.getKey());
    	m.addMovie(movie);
    }
    return m;
  }
}
