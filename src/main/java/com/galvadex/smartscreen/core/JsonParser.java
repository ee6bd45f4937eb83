/*
 * Turns JSON text into Assembly or Frame objects with a default Gson instance, mapping fields by
 * their @SerializedName keys.
 */
package com.galvadex.smartscreen.core;

import com.galvadex.smartscreen.core.model.Assembly;
import com.galvadex.smartscreen.core.model.Frame;
import com.google.gson.Gson;

public class JsonParser {

	public static Assembly parseAssembly(String str) {
		Gson gson = new Gson();
		return gson.fromJson(str, Assembly.class);
	}
	
	public static Frame parseFrame(String str) {
		Gson gson = new Gson();
		return gson.fromJson(str, Frame.class);
	}	
	
};
