/*
 * Serializable record of one violation, filled field by field through its setters. A list of them
 * travels in the "result" extra to QueryResultActivity. Every field is a string that may be null,
 * and QueryResultActivity hides the line of any null field. The setters do no checks, so values
 * keep whatever text they were given.
 */
package cn.garvevex.android.main.bean;

import java.io.Serializable;

/**
 * One violation: time (wfsj), place (wfdd), act (wfxw), points (wfjf), fine (fkje), agency (fxjg), status (clzt).
 */
public class QueryResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private String wfsj;
	private String wfdd;
	private String wfxw;
	private String wfjf;
	private String fkje;
	private String fxjg;
	private String clzt;

	public String getWfsj() {
		return wfsj;
	}

	public void setWfsj(String wfsj) {
		this.wfsj = wfsj;
	}

	public String getWfdd() {
		return wfdd;
	}

	public void setWfdd(String wfdd) {
		this.wfdd = wfdd;
	}

	public String getWfxw() {
		return wfxw;
	}

	public void setWfxw(String wfxw) {
		this.wfxw = wfxw;
	}

	public String getWfjf() {
		return wfjf;
	}

	public void setWfjf(String wfjf) {
		this.wfjf = wfjf;
	}

	public String getFkje() {
		return fkje;
	}

	public void setFkje(String fkje) {
		this.fkje = fkje;
	}

	public String getFxjg() {
		return fxjg;
	}

	public void setFxjg(String fxjg) {
		this.fxjg = fxjg;
	}

	public String getClzt() {
		return clzt;
	}

	public void setClzt(String clzt) {
		this.clzt = clzt;
	}
}
