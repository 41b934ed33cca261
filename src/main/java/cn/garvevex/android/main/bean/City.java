/*
 * A city identified only by its name: equality, hash and toString all use the name, so a City
 * built anew from a name matches the list entry.
 */
package cn.garvevex.android.main.bean;

import java.io.Serializable;

public class City implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	public City(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof City && name.equals(((City) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
