/*
 * Holds a country's id and name as a serializable value, built either empty and filled by setters
 * or with both values at once.
 */
package net.torvibex.android.models;

import java.io.Serializable;

/**
 * A country with its id and name.
 */
public class Country implements Serializable {

	private long id;
	private String name;

	public Country() {}

	public Country(long id, String name) {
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

}
