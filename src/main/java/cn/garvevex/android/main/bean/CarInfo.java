/*
 * Serializable record of one car. It travels between activities as an intent extra and is stored
 * by CarStorage as a Base64 form of its serialized bytes. Stored records are read back by Java
 * serialization, so changing fields or serialVersionUID decides whether earlier saved cars can
 * still be read. The optional number fields start as empty strings rather than null.
 */
package cn.garvevex.android.main.bean;

import java.io.Serializable;

/**
 * A car as the query form fills it: city, plate type, plate (hphm = prefix + carno) and the numbers its
 * city asks for (empty when not asked). resultCount is the count of its last query.
 */
public class CarInfo implements Serializable {
	/**
	 * Records saved earlier deserialize only while this stays 1L; with another value, readObject
	 * fails and loadCars skips that car.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * City, HPZL and SJC all implement Serializable, which writing this object requires.
	 */
	private City city;
	private HPZL hpzl;
	private SJC sjc;
	/**
	 * The key under which CarStorage stores the car, so two cars with the same hphm can't both be
	 * kept.
	 */
	private String hphm;
	private String carno;
	private String ein = "";
	private String vin = "";
	private String djzsbh = "";
	private String username = "";
	private String password = "";
	private String sfz = "";
	private String owner = "";
	private boolean valid;
	/**
	 * Zero until a query is recorded; HttpHelper.recordQueryResult sets it and CarInfoAdapter
	 * displays it.
	 */
	private int resultCount;

	public City getCity() {
		return city;
	}

	public void setCity(City city) {
		this.city = city;
	}

	public HPZL getHpzl() {
		return hpzl;
	}

	public void setHpzl(HPZL hpzl) {
		this.hpzl = hpzl;
	}

	public SJC getSjc() {
		return sjc;
	}

	public void setSjc(SJC sjc) {
		this.sjc = sjc;
	}

	public String getHphm() {
		return hphm;
	}

	public void setHphm(String hphm) {
		this.hphm = hphm;
	}

	public String getCarno() {
		return carno;
	}

	public void setCarno(String carno) {
		this.carno = carno;
	}

	public String getEin() {
		return ein;
	}

	public void setEin(String ein) {
		this.ein = ein;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public String getDjzsbh() {
		return djzsbh;
	}

	public void setDjzsbh(String djzsbh) {
		this.djzsbh = djzsbh;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSfz() {
		return sfz;
	}

	public void setSfz(String sfz) {
		this.sfz = sfz;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public int getResultCount() {
		return resultCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}
}
