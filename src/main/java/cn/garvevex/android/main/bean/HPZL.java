/*
 * A plate type with an id code and a display name. Equality and hash use only the id, while
 * toString gives the name. So spinners show names, and List.indexOf matches by code.
 */
package cn.garvevex.android.main.bean;

import java.io.Serializable;

/**
 * 号牌种类: the plate type code that the sites take (e.g. "02") and its name.
 */
public class HPZL implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public HPZL(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HPZL && id.equals(((HPZL) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
