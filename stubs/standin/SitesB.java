/*
 * Stand-in for the violation sites of 郑州 (zzcgs.com.cn) and 安阳 (www.aycgs.com), both ASP.NET forms
 * with form state and a captcha, 开封 (www.kfpolice.com) and 漯河 (221.176.231.44), both without a
 * captcha, and of the sites in SitesBSites (河北, 山东, 内蒙古, 新疆, 云南). Each result page is laid out
 * line by line as the app's parser for that site reads it.
 */
package standin;

import static standin.QueryServer.status;
import static standin.QueryServer.violations;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SitesB implements QueryServer.Site {
	/** What a session (or a token) was given and must send back: form state, a rand token, a passed query. */
	final Map<String, String> given = new ConcurrentHashMap<String, String>();
	private final SitesBSites sites = new SitesBSites(this);

	@Override
	public boolean answer(QueryServer.Call call) throws IOException {
		if (call.at("zzcgs.com.cn/GetYzmCode.aspx") || call.at("www.aycgs.com/GetYzmCode.ashx")) {
			call.captcha(call.session());
		} else if (call.at("zzcgs.com.cn/jdc_cx.aspx") || call.at("www.aycgs.com/Jdc_cx.aspx")) {
			aspx(call);
		} else if (call.at("www.kfpolice.com/web/wsbs/VehicleQuery.aspx")) {
			kfpolice(call);
		} else if (call.at("221.176.231.44/jtwz/lh/lhcar.nsf")) {
			lhcar(call);
		} else {
			return sites.answer(call);
		}
		return true;
	}

	/**
	 * 郑州 and 安阳: GET gives the form with its state; POST checks the state, the captcha and the car
	 * (郑州 by VIN, 安阳 by engine number tail), then lists the violations.
	 */
	private void aspx(QueryServer.Call call) throws IOException {
		String key = call.url + " " + call.session();
		if (call.exchange.getRequestMethod().equals("GET")) {
			String state = call.server.newToken();
			String validation = call.server.newToken();
			given.put(key, state + " " + validation);
			call.reply("<form method=\"post\" id=\"form1\">\n"
					+ "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + state + "\" />\n"
					+ "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"" + validation + "\" />\n"
					+ "</form>", "UTF-8");
			return;
		}
		Map<String, String> p = call.params("UTF-8");
		if (!(p.get("__VIEWSTATE") + " " + p.get("__EVENTVALIDATION")).equals(given.get(key))) {
			call.reply(500, "text/plain", "Invalid viewstate".getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean zz = call.at("zzcgs.com.cn/jdc_cx.aspx");
		QueryServer.Car car = call.server.find(p.get("txtHphm"), p.get("ddlHpzl"), p.get("txtFdjh"), p.get("txtClsbdh"));
		StringBuilder page = new StringBuilder("<html><body>\n");
		if (!call.server.checkCaptcha(call.session(), p.get("txtYzm"))) {
			page.append("<script>alert('验证码填写有误！');</script>\n");
		} else if (car == null) {
			page.append("<script>alert('没有找到相关的车辆信息！');</script>\n");
		} else if (car.violations.isEmpty()) {
			page.append("<span>没有您的违法信息</span>\n");
		} else if (zz) {
			// the header row, then all rows on the third line after it; columns: time, place, act, points, fine, status
			page.append("<table><tr><th>违法时间</th><th>违法地点</th><th>违法行为</th><th>记分</th><th>罚款金额</th><th>处理状态</th></tr>\n")
					.append("</table>\n<table class='list'>\n");
			for (String[] v : car.violations) {
				page.append("<tr><td align='center'>").append(v[0]).append("</td><td>").append(v[1]).append("</td><td>").append(v[2])
						.append("</td><td align='center'>").append(v[3]).append("</td><td align='center'>").append(v[4])
						.append("</td><td align='center'>").append(status(v)).append("</td></tr>");
			}
			page.append("\n</table>\n");
		} else {
			// a header row, then one row each; columns: time, place, act, agency, fine, status
			page.append("<table>\n<tr><td align='center' class='th'>违法时间</td><td>违法地点</td><td>违法行为</td><td>处理机构</td><td>罚款金额</td><td>处理状态</td></tr>\n");
			for (String[] v : car.violations) {
				page.append("<tr><td align='center'>").append(v[0]).append("</td><td>").append(v[1]).append("</td><td>").append(v[2])
						.append("</td><td>").append(v[5]).append("</td><td>").append(v[4]).append("</td><td>").append(status(v))
						.append("</td></tr>\n");
			}
			page.append("</table>\n");
		}
		call.reply(page.append("</body></html>").toString(), "UTF-8");
	}

	/** 开封: the car by plate, type, engine number and VIN; each record's cells at fixed lines after its marker cell. */
	private void kfpolice(QueryServer.Call call) throws IOException {
		Map<String, String> p = call.params("UTF-8");
		QueryServer.Car car = call.server.find(p.get("hphm"), p.get("hpzl"), p.get("fdjh"), p.get("sbdm"));
		List<String> lines = new ArrayList<String>();
		lines.add("<table>");
		for (String[] v : violations(car)) {
			int start = lines.size();
			boolean handled = v[6].equals("1");
			at(lines, start, "<tr><td align=\"center\" class=\"Tr_6\" style=\"width: 60px; height: 25px\">");
			at(lines, start + 10, v[0]);
			at(lines, start + 13, v[1]);
			at(lines, start + 16, v[2]);
			at(lines, start + 19, v[5]);
			at(lines, start + 22, handled ? "已处理" : "<font style='color:red;'>未处理</font>");
			at(lines, start + 25, handled ? "已缴款" : "<font style='color:red;'>未缴款</font>");
			lines.add("</td></tr>");
		}
		lines.add("</table>");
		call.reply(String.join("\n", lines), "UTF-8");
	}

	/** 漯河: the car by plate and VIN tail; each record's time, place and status at fixed lines after its header. */
	private void lhcar(QueryServer.Call call) throws IOException {
		Map<String, String> p = call.params("UTF-8");
		QueryServer.Car car = call.server.find(p.get("buscfcs"), null, null, p.get("busddcs"));
		List<String> lines = new ArrayList<String>();
		if (violations(car).isEmpty()) {
			lines.add("<p>没有违章信息</p>");
		}
		for (String[] v : violations(car)) {
			int start = lines.size();
			at(lines, start, "<table><tr><td>违章时间</td>");
			at(lines, start + 2, v[0]);
			at(lines, start + 9, v[1]);
			at(lines, start + 16, status(v));
			lines.add("</td></tr></table>");
		}
		call.reply(String.join("\n", lines), "UTF-8");
	}

	/** Adds the line as line number index, after blank lines up to there. */
	static void at(List<String> lines, int index, String line) {
		while (lines.size() < index) {
			lines.add("");
		}
		lines.add(line);
	}
}
