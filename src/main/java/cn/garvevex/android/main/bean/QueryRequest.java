/*
 * Immutable set of one city's query rules. It holds the expected plate prefix and first plate
 * character, the length rules for ein, vin and djzsbh, flags for the other fields asked for, and a
 * hint text. The short constructor covers cities that ask only ein and vin.
 */
package cn.garvevex.android.main.bean;

/**
 * A city's query rules. For ein, vin and djzsbh: -1 not asked, 0 any length, n exactly n characters.
 */
public class QueryRequest {
	private String curSJC;
	private String firstCharHPHM;
	private int ein;
	private int vin;
	private int djzsbh;
	private boolean username;
	private boolean password;
	private boolean sfz;
	private boolean owner;
	private String hint;

	public QueryRequest(String curSJC, String firstCharHPHM, int ein, int vin) {
		// Sets djzsbh to -1, all flags to false and the hint to null. For example, new
		// QueryRequest(p, c, 6, -1) asks for an ein of exactly 6 characters and no vin.
		this(curSJC, firstCharHPHM, ein, vin, -1, false, false, false, false, null);
	}

	public QueryRequest(String curSJC, String firstCharHPHM, int ein, int vin, int djzsbh, boolean username,
			boolean password, boolean sfz, boolean owner, String hint) {
		this.curSJC = curSJC;
		this.firstCharHPHM = firstCharHPHM;
		this.ein = ein;
		this.vin = vin;
		this.djzsbh = djzsbh;
		this.username = username;
		this.password = password;
		this.sfz = sfz;
		this.owner = owner;
		this.hint = hint;
	}

	public String getCurSJC() {
		return curSJC;
	}

	public String getFirstCharHPHM() {
		return firstCharHPHM;
	}

	public int getEin() {
		return ein;
	}

	public int getVin() {
		return vin;
	}

	public int getDjzsbh() {
		return djzsbh;
	}

	public boolean isUsername() {
		return username;
	}

	public boolean isPassword() {
		return password;
	}

	public boolean isSfz() {
		return sfz;
	}

	public boolean isOwner() {
		return owner;
	}

	public String getHint() {
		return hint;
	}
}
