package net.torvibex.android.models;

import java.io.Serializable;

/**
 * A city with its id and name, and the region and area that tell apart cities of the same name.
 */
public class City implements Serializable {

	private long id;
	private String name;
	private String region;
	private String area;

	public City() {}

	public City(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

}
