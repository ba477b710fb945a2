package net.torvibex.android.models;

/**
 * A language with its id and name, and whether it is checked in the languages list.
 */
public class Language {

	private int id;
	private String name;
	private boolean selected;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * True when this language's id is among the given ids (a profile's languages).
	 */
	public boolean exists(int[] languages) {
		if(languages != null) {
			for(int language : languages) {
				if(language == id) {
					return true;
				}
			}
		}

		return false;
	}

}
