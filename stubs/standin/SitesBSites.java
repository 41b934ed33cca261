/*
 * Stand-in for the violation sites of 河北 (www.hbgajg.com with its captcha on apicode.hbgajg.com; GB2312,
 * paged), of 济宁, 菏泽, 滨州 and 潍坊 (each city's host, /wscgsxxcx/jdcwfcx.do), of 内蒙古
 * (218.21.213.91:9081/ordosww), of 新疆 (wz.iyaxin.com) and of 云南 (www.956122.com, JSON); part of SitesB.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SitesBSites {
	/** 河北 sends the province as its code, 11 for 冀, 12 for 京 and so on, and the letter as 11 for A. */
	private static final String PROVINCES = "冀京津晋鲁蒙辽吉黑沪苏浙皖闽赣豫鄂湘粤桂琼渝川贵云藏陕甘青宁新台";
	/** 河北 lists this many violations a page. */
	private static final int PAGE = 1;
	private final SitesB b;

	SitesBSites(SitesB b) {
		this.b = b;
	}

	boolean answer(QueryServer.Call call) throws IOException {
		if (call.at("www.hbgajg.com/service/index/getcheckcode")) {
			call.reply(call.server.newToken(), "GB2312");
		} else if (call.at("apicode.hbgajg.com/api.php")) {
			call.captcha(call.params("GB2312").get("sshcode"));
		} else if (call.at("www.hbgajg.com/service/show-12-42.html")) {
			hebei(call);
		} else if (call.at("/wscgsxxcx/jdcwfcx.do")) {
			shandong(call);
		} else if (call.at("218.21.213.91:9081/ordosww/ValidCodeServlet")) {
			call.captcha(call.session());
		} else if (call.at("218.21.213.91:9081/ordosww/veh/wzcx/wzcx_preview.jsp")) {
			ordos(call);
		} else if (call.at("wz.iyaxin.com/wz/index.php") && "/Index/submit2".equals(call.params("UTF-8").get("s"))) {
			iyaxin(call);
		} else if (call.at("www.956122.com/user.do")) {
			String rand = call.server.newToken();
			b.given.put("rand " + call.session(), rand);
			call.reply("<form>\n<input type='hidden' name='rand' value='" + rand + "' id='rand' />\n</form>", "UTF-8");
		} else if (call.at("www.956122.com/peccancy.do") && "yzm".equals(call.params("UTF-8").get("action"))) {
			call.captcha(call.session());
		} else if (call.at("www.956122.com/peccancy.do")) {
			yunnan(call);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 河北: the plate form (aapi) just answers; a query (dosubmit) checks the captcha bound to its
	 * sshcode on the first page and the same code on later pages, then the car, then lists a page.
	 */
	private void hebei(QueryServer.Call call) throws IOException {
		Map<String, String> p = call.params("GB2312");
		if (p.get("dosubmit") == null) {
			call.reply("<html></html>", "GB2312");
			return;
		}
		String hphm = p.get("_hphm");
		String plate = PROVINCES.charAt(Integer.parseInt(hphm.substring(0, 2)) - 11) + ""
				+ (char) ('A' + Integer.parseInt(hphm.substring(2, 4)) - 11) + hphm.substring(4, hphm.indexOf('-'));
		int page = Math.max(1, Integer.parseInt(p.get("page")));
		String query = "hebei " + p.get("sshcode");
		boolean right = page == 1 ? call.server.checkCaptcha(p.get("sshcode"), p.get("inputcode"))
				: (p.get("inputcode") + " " + hphm).equals(b.given.get(query));
		QueryServer.Car car = call.server.find(plate, hphm.substring(hphm.indexOf('-') + 1), null, page == 1 ? p.get("sbdm") : null);
		List<String> lines = new ArrayList<String>();
		lines.add("<html><body>");
		if (!right) {
			lines.add("<script>alert('验证码错误');</script>");
		} else if (car == null) {
			lines.add("<script>alert('您输入的车辆信息有误');</script>");
		} else if (car.violations.isEmpty()) {
			lines.add("<p>没有未处理或未缴纳罚款的违法行为</p>");
		} else {
			b.given.put(query, p.get("inputcode") + " " + hphm);
			for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, car.violations.size()); i++) {
				String[] v = car.violations.get(i);
				int start = lines.size();
				SitesB.at(lines, start, "<table><tr><td>序号</td><td>" + (i + 1) + "</td></tr>");
				SitesB.at(lines, start + 3, "<td>" + QueryServer.status(v) + "</td>");
				SitesB.at(lines, start + 7, "<td>" + v[3] + "<a href=\"#\">查看</a></td>");
				SitesB.at(lines, start + 10, "<td>" + v[4] + "</td>");
				SitesB.at(lines, start + 14, "<td>" + v[0] + "</td>");
				SitesB.at(lines, start + 18, "<td>" + v[5] + "</td>");
				SitesB.at(lines, start + 22, "<td>" + v[1] + "</td>");
				SitesB.at(lines, start + 26, "<td>" + v[2] + "</td>");
				lines.add("</table>");
			}
			int pages = (car.violations.size() + PAGE - 1) / PAGE;
			StringBuilder links = new StringBuilder();
			for (int i = 1; i <= pages; i++) {
				links.append("<a href=\"javascript:go(").append(i).append(")\">").append(i).append("</a>");
			}
			lines.add("<div id=\"pages\">");
			lines.add(links.append("<a href=\"javascript:go(").append(pages).append(")\">尾页</a>").toString());
			lines.add("</div>");
		}
		lines.add("</body></html>");
		call.reply(String.join("\n", lines), "GB2312");
	}

	/** 山东: GET gives the form; POST finds the car by its number (fzjg, the letter, + hphm), type and VIN tail and lists it. */
	private void shandong(QueryServer.Call call) throws IOException {
		if (call.exchange.getRequestMethod().equals("GET")) {
			call.reply("<form method=\"post\" action=\"/wscgsxxcx/jdcwfcx.do\"></form>", "UTF-8");
			return;
		}
		Map<String, String> p = call.params("UTF-8");
		QueryServer.Car car = call.server.find(call.server.plate(p.get("fzjg") + p.get("hphm")), p.get("hpzl"), null,
				p.get("clsbdh"));
		List<String> lines = new ArrayList<String>();
		if (car == null) {
			lines.add("<p>车辆识别代号不正确</p>");
		} else if (car.violations.isEmpty()) {
			lines.add("<p>您的车辆无违法记录</p>");
		}
		for (String[] v : QueryServer.violations(car)) {
			String[] time = v[0].split(" ");
			int start = lines.size();
			SitesB.at(lines, start, "<table class=\"wfresult\">");
			SitesB.at(lines, start + 7, "<tr><td>违法日期</td><td>" + time[0] + "</td>");
			SitesB.at(lines, start + 10, "<td>违法时间</td><td>" + time[1] + "</td>");
			SitesB.at(lines, start + 11, "<td>" + QueryServer.status(v) + "</td>");
			SitesB.at(lines, start + 12, "<td>" + v[4] + "</td></tr>");
			SitesB.at(lines, start + 15, "<tr><td>违法行为</td><td colspan=\"5\">" + v[2] + "</td></tr>");
			SitesB.at(lines, start + 18, "<tr><td>违法地点</td><td colspan=\"3\">" + v[1] + "</td>");
			SitesB.at(lines, start + 19, "<td>记分</td><td>" + v[3] + "</td></tr>");
			lines.add("</table>");
		}
		call.reply(String.join("\n", lines), "UTF-8");
	}

	/** 内蒙古: the captcha of the session, then the car by number, type and VIN tail; one row each, then a totals row. */
	private void ordos(QueryServer.Call call) throws IOException {
		Map<String, String> p = call.params("UTF-8");
		QueryServer.Car car = call.server.find(call.server.plate(p.get("hphm")), p.get("hpzl"), null, p.get("clsbdh"));
		List<String> lines = new ArrayList<String>();
		String row = "<tr onMouseOver=\"this.style.backgroundColor='ff9900'\" onMouseOut=\"this.style.backgroundColor=''\">";
		if (!call.server.checkCaptcha(call.session(), p.get("validCode"))) {
			lines.add("<script>alert('验证码已过期或验证码不正确');</script>");
		} else if (car == null) {
			lines.add("<script>alert('您输入的车牌号或车辆识别代号后四位有误');</script>");
		} else if (car.violations.isEmpty()) {
			lines.add("<p>您没有未缴款的违法记录</p>");
		} else {
			lines.add("<table>");
			for (int i = 0; i < car.violations.size(); i++) {
				String[] v = car.violations.get(i);
				lines.add(row);
				lines.add("<td>" + (i + 1) + "</td>");
				lines.add("<td>" + v[0] + "</td>");
				lines.add("<td>" + v[1] + "</td>");
				lines.add("<td><a href=\"#\" >" + v[2] + "</a></td>");
				lines.add("<td>" + v[5] + "</td>");
				lines.add("<td>" + QueryServer.status(v) + "</td>");
				lines.add("<td>" + v[4] + "</td>");
				lines.add("<td>" + v[3] + "</td>");
				lines.add("</tr>");
			}
			lines.add(row);
			lines.add("<td colspan=\"8\">总计：" + car.violations.size() + "条</td>");
			lines.add("</tr>");
			lines.add("</table>");
		}
		call.reply(String.join("\n", lines), "UTF-8");
	}

	/** 新疆: the car by plate, cartype 2 for type 01; each record a Table1 of the highway section. */
	private void iyaxin(QueryServer.Call call) throws IOException {
		Map<String, String> p = call.params("UTF-8");
		QueryServer.Car car = call.server.find(p.get("carid"));
		if (car != null && "2".equals(p.get("cartype")) != car.type.equals("01")) {
			car = null;
		}
		List<String> lines = new ArrayList<String>();
		if (QueryServer.violations(car).isEmpty()) {
			lines.add("<p>没有违章记录</p>");
		}
		for (String[] v : QueryServer.violations(car)) {
			int start = lines.size();
			SitesB.at(lines, start, "<table ID=\"Table1\" width=\"100%\">");
			SitesB.at(lines, start + 8, "<td>高速路违法信息</td>");
			SitesB.at(lines, start + 44, "<font size=2>" + v[0]);
			SitesB.at(lines, start + 49, "<font size=2>" + v[1] + "</font>");
			SitesB.at(lines, start + 69, "<font color=\"#FF0000\">" + v[2] + "</font>");
			lines.add("</table>");
		}
		call.reply(String.join("\n", lines), "UTF-8");
	}

	/** 云南: the rand token and the captcha of the session, then the car by plate, type and VIN tail (fdjh). */
	private void yunnan(QueryServer.Call call) throws IOException {
		Map<String, String> p = call.params("UTF-8");
		boolean right = call.server.checkCaptcha(call.session(), p.get("randimage"))
				&& p.get("rand").equals(b.given.get("rand " + call.session()));
		QueryServer.Car car = call.server.find(p.get("hphm"), p.get("hpzl"), null, p.get("fdjh"));
		StringBuilder list = new StringBuilder();
		for (String[] v : right ? QueryServer.violations(car) : new ArrayList<String[]>()) {
			list.append(list.length() > 0 ? "," : "").append("{\"wztype\":\"非现场\",\"wfsj\":").append(QueryServer.json(v[0]))
					.append(",\"wfdd\":").append(QueryServer.json(v[1])).append(",\"wfdz\":\"\",\"wfxw\":")
					.append(QueryServer.json(v[2])).append(",\"wfnr\":\"\",\"wfjfs\":").append(QueryServer.json(v[3]))
					.append(",\"fkje\":").append(QueryServer.json(v[4])).append(",\"fxjgmc\":").append(QueryServer.json(v[5]))
					.append("}");
		}
		String check = !right ? "验证码验证失败" : car == null ? "车辆识别代号验证失败" : "验证通过";
		call.reply("{\"vehicleclsbdh\":\"" + check + "\",\"vehicles\":[" + list + "]}", "UTF-8");
	}
}
