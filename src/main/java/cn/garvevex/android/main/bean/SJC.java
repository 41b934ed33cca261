/*
 * Wraps the prefix string, and toString returns it so spinners list the prefix itself. There is no
 * equals, so two SJC objects with the same jc are different entries.
 */
package cn.garvevex.android.main.bean;

import java.io.Serializable;

/**
 * 省简称: the one-character province prefix of a plate.
 */
public class SJC implements Serializable {
	private static final long serialVersionUID = 1L;

	private String jc;

	public SJC(String jc) {
		this.jc = jc;
	}

	public String getJc() {
		return jc;
	}

	@Override
	public String toString() {
		return jc;
	}
}
