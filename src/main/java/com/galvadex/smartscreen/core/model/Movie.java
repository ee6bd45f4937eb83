/*
 * Plain movie record filled through setters; every field starts null, and only the id and the name
 * can be read back.
 */
package com.galvadex.smartscreen.core.model;

public class Movie {

	private String id;
	private String name;
	private String originalName;
	private String logo;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
};
