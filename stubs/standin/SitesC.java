/*
 * Stand-in for the sites of these query classes, each answering in the layout that its class's parser reads:
 * query2/TableViolationQuery (www.zgcy.gov.cn, 朝阳), query/NanjingViolationQuery (www.njjg.gov.cn),
 * query/ChangzhouViolationQuery (czjxj.czinfo.net), query/VehicleViolationQuery (www.hajxj.gov.cn, 淮安),
 * query/SqjgQueryTask (www.sqjg.net, 宿迁), query/XzjgwQueryTask (cx.xzjgw.com, 徐州) and
 * query/YanchengQuery (www.ycga.gov.cn).
 */
package standin;

import static standin.QueryServer.status;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SitesC implements QueryServer.Site {
	/** Records on a result page of the paged sites: one, so that a car of the data file fills two pages. */
	static final int PAGE = 1;
	/** What the sites keep for a session: the form state served, the steps passed, the car asked for. */
	private final Map<String, Object> state = new ConcurrentHashMap<String, Object>();

	@Override
	public boolean answer(QueryServer.Call call) throws IOException {
		if (call.url.contains("www.zgcy.gov.cn/jtwzcx/")) {
			zgcy(call);
		} else if (call.at("www.njjg.gov.cn/bgcx/www/njjg/zxcx/123.jsp") || call.at("czjxj.czinfo.net/psn.asp")
				|| call.at("cx.xzjgw.com/validate.aspx")) {
			call.captcha(call.session());
		} else if (call.at("www.njjg.gov.cn/bgcx/www/njjg/zxcx/bgcx2011.jsp")) {
			nanjing(call);
		} else if (call.at("czjxj.czinfo.net/dzjc_result_free.asp")) {
			changzhou(call);
		} else if (call.url.toLowerCase().endsWith("www.hajxj.gov.cn/jtwfcx/clwfsearch.asp")) {
			huaian(call);
		} else if (call.at("www.sqjg.net/jgcx/")) {
			suqian(call);
		} else if (call.at("cx.xzjgw.com/")) {
			xuzhou(call);
		} else if (call.at("www.ycga.gov.cn/zworacle.php")) {
			yancheng(call);
		} else {
			return false;
		}
		return true;
	}

	/** 朝阳: a script redirect on a session's first visit, then the form, whose state the post must bring back. */
	private void zgcy(QueryServer.Call call) throws IOException {
		String session = call.session();
		Map<String, String> params = call.params("UTF-8");
		if (call.at("/jtwzcx/yz.aspx")) {
			if (!String.valueOf(params.get("k")).equals(state.get("zgcy.k" + session))) {
				call.reply(403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
				return;
			}
			state.put("zgcy.ok" + session, Boolean.TRUE);
			call.reply("<html><body></body></html>", "UTF-8");
		} else if (!state.containsKey("zgcy.ok" + session)) {
			String k = call.server.newToken();
			state.put("zgcy.k" + session, k);
			call.reply("<script>self.location=\"/jtwzcx/yz.aspx?k=" + k + "\";</script>", "UTF-8");
		} else if (!params.containsKey("__VIEWSTATE")) {
			String viewState = call.server.newToken(), id = call.server.newToken();
			state.put("zgcy.form" + session, viewState + " " + id);
			call.reply("<html><body><form method=\"post\" action=\"JTWZ.aspx\" id=\"aspnetForm\">\n"
					+ "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + viewState + "\" />\n"
					+ "<input type=\"hidden\" name=\"ctl00$ContentPlaceHolder1$hfID\" id=\"ctl00_ContentPlaceHolder1_hfID\" value=\""
					+ id + "\" />\n</form></body></html>", "UTF-8");
		} else if (!(params.get("__VIEWSTATE") + " " + params.get("ctl00$ContentPlaceHolder1$hfID"))
				.equals(state.get("zgcy.form" + session))) {
			call.reply(500, "text/html", "Validation of viewstate MAC failed.".getBytes(StandardCharsets.UTF_8));
		} else {
			QueryServer.Car car = call.server.find(params.get("ctl00$ContentPlaceHolder1$txtNO"));
			StringBuilder html = new StringBuilder("<html><body>\n");
			if (car == null || car.violations.isEmpty()) {
				html.append("<span>未找到违章记录</span>\n");
			} else {
				html.append("<table>\n<thead><tr><th>序号</th><th>号牌号码</th><th>违章地点</th><th>违章时间</th></tr>\n</thead>\n<tbody>\n");
				for (int i = 0; i < car.violations.size(); i++) {
					String[] v = car.violations.get(i);
					html.append("<tr><td>" + (i + 1) + "</td><td>" + car.plate + "</td><td>" + v[1] + "</td><td>" + v[0] + "</td></tr>");
				}
				html.append("\n</tbody></table>\n");
			}
			call.reply(html.append("</body></html>").toString(), "UTF-8");
		}
	}

	/** 南京: the query (captcha of the session) gives page 1; pages 2.. of the session's car by pid. */
	private void nanjing(QueryServer.Call call) throws IOException {
		String session = call.session();
		Map<String, String> params = call.params("UTF-8");
		QueryServer.Car car;
		int page = 1;
		if (params.containsKey("pid")) {
			car = (QueryServer.Car) state.get("njjg" + session);
			page = Integer.parseInt(params.get("pid"));
		} else if (!call.server.checkCaptcha(session, params.get("rand"))) {
			call.reply("<script>alert('请输入正确的验证码');history.back();</script>", "UTF-8");
			return;
		} else {
			car = call.server.find(params.get("keywords") + params.get("keywords2"), params.get("chexing"), params.get("fdjh"), null);
			if (car != null) {
				state.put("njjg" + session, car);
			}
		}
		if (car == null) {
			call.reply("<script>alert('没有找到匹配的机动车信息');history.back();</script>", "UTF-8");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		if (car.violations.isEmpty()) {
			html.append("<p>数据库中无违法记录</p>\n");
		} else {
			html.append("<table>\n");
			List<String[]> all = car.violations;
			for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, all.size()); i++) {
				String[] v = all.get(i);
				html.append("<tr>\n<td class=\"first_td bg1\">\n" + (i + 1) + "</td>\n<td>" + v[0] + "</td>\n<td>" + v[1] + "</td>\n<td>"
						+ v[2] + "<font color=\"#666666\">罚款金额" + v[4] + "</font></td>\n<td><font color=red>" + status(v)
						+ "</font></td>\n</tr>\n");
			}
			int pages = pages(all);
			String link = "<a href=\"bgcx2011.jsp?yzmflag=yes&pid=";
			html.append("</table>\n<div id=\"pager\">\n<span>\n" + link + "1\">首页</a>\n</span>\n<span>\n" + link
					+ Math.max(1, page - 1) + "\">上一页</a>\n</span>\n<span>\n" + link + Math.min(pages, page + 1)
					+ "\">下一页</a>\n</span>\n第" + page + "/" + pages + "&nbsp;页\n</div>\n");
		}
		call.reply(html.append("</body></html>").toString(), "UTF-8");
	}

	/** 常州 (GB2312): the car's unhandled violations, after the captcha of the session. */
	private void changzhou(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("GB2312");
		if (!call.server.checkCaptcha(call.session(), params.get("vcode"))) {
			call.reply("<script>alert('请输入正确的验证码');history.back();</script>", "GB2312");
			return;
		}
		String type = String.format("%02d", java.util.Arrays.asList("大型汽车", "小型汽车").indexOf(params.get("LCNNM")) + 1);
		QueryServer.Car car = call.server.find(params.get("shengfen") + params.get("chepai"), type, params.get("fadongji"), null);
		if (car == null) {
			call.reply("<script>alert('没有该车辆信息，请仔细核对号牌和发动机号');history.back();</script>", "GB2312");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body>\n<table>\n");
		int n = 0;
		for (String[] v : car.violations) {
			if (v[6].equals("0")) {
				String td = "<td><div align=\"center\" class=\"style12\">";
				html.append("<tr class=\"f12\">\n" + td + ++n + "</div></td>\n" + td + car.plate + "</div></td>\n" + td
						+ params.get("LCNNM") + "</div></td>\n" + td + v[0] + "</div></td>\n" + td + v[1] + "</div></td>\n" + td
						+ v[2] + "</div></td>\n" + td + "罚款" + v[4] + "元，记" + v[3] + "分</div></td>\n</tr>\n");
			}
		}
		if (n == 0) {
			html.append("<tr><td>没有未处理电子警察违法记录</td></tr>\n");
		}
		call.reply(html.append("</table>\n</body></html>").toString(), "GB2312");
	}

	/** 淮安 (GB2312): the query gives page 1; pages 2.. of the session's car by Currentpage. */
	private void huaian(QueryServer.Call call) throws IOException {
		String session = call.session();
		Map<String, String> params = call.params("GB2312");
		QueryServer.Car car;
		int page = 1;
		if (params.containsKey("Currentpage")) {
			car = (QueryServer.Car) state.get("hajxj" + session);
			page = Integer.parseInt(params.get("Currentpage"));
		} else {
			car = call.server.find(params.get("nameclhp"), params.get("namecpzl"), null, null);
			if (car != null && !car.djzsbh.endsWith(String.valueOf(params.get("namedjzsbh")))) {
				car = null;
			}
			if (car != null) {
				state.put("hajxj" + session, car);
			}
		}
		if (car == null) {
			call.reply("<script>alert('请输入正确信息！');history.back();</script>", "GB2312");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		if (car.violations.isEmpty()) {
			html.append("<p>未能查到该车的违法记录</p>\n");
		} else {
			html.append("<table>\n");
			List<String[]> all = car.violations;
			for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, all.size()); i++) {
				String[] v = all.get(i);
				boolean done = v[6].equals("1");
				html.append("<tr bgcolor='#ffffff'>\n<td>" + (i + 1) + "</td>\n<td>" + car.plate + "</td>\n<td>" + v[1] + "&nbsp;\n</td>\n<td>"
						+ v[2] + "&nbsp;\n</td>\n<td>" + v[0].replace(" ", "&nbsp;") + "\n</td>\n<td>罚款" + v[4] + "元\n</td>\n<td>记"
						+ v[3] + "分\n</td>\n<td>" + (done ? "已处理" : "未处理") + "\n</td>\n<td>" + (done ? "已缴款" : "未缴款")
						+ "\n</td>\n</tr>\n");
			}
			html.append("</table>\n<p>总共有<font color=\"red\">" + pages(all) + "</font>页，这是第" + page + "页</p>\n");
		}
		call.reply(html.append("</body></html>").toString(), "GB2312");
	}

	/**
	 * 宿迁: every post carries one __msg, "LENGTHS;" and then the parts of those lengths (method, "xhr", arguments,
	 * which are laid out the same way). Jgcx.VehDetail checks the car and keeps it for the session, Jgcx.getVio
	 * gives its violations as rows [act, time, place, points, agency, fine, status]; any other method is
	 * acknowledged. The reply is read after ";response=".
	 */
	private void suqian(QueryServer.Call call) throws IOException {
		String session = call.session();
		List<String> msg = parts(call.params("UTF-8").get("__msg"));
		List<String> args = msg.size() > 2 ? parts(msg.get(2)) : null;
		String response = "true";
		if (msg.get(0).equals("Jgcx.VehDetail")) {
			QueryServer.Car car = call.server.find(args.get(1), args.get(2), null, null);
			if (car == null) {
				response = QueryServer.json("车牌号错误");
			} else if (!car.engine.endsWith(args.get(3))) {
				response = QueryServer.json("发动机号后4位错误");
			} else {
				state.put("sqjg" + session, car);
			}
		} else if (msg.get(0).equals("Jgcx.getVio")) {
			QueryServer.Car car = (QueryServer.Car) state.get("sqjg" + session);
			StringBuilder rows = new StringBuilder();
			for (String[] v : car == null || !car.plate.equals(args.get(1)) ? new ArrayList<String[]>() : car.violations) {
				String[] row = { v[2], v[0], v[1], v[3], v[5], v[4], status(v) };
				for (int i = 0; i < row.length; i++) {
					rows.append(i > 0 ? "," : rows.length() > 0 ? ",[" : "[").append(QueryServer.json(row[i]));
				}
				rows.append("]");
			}
			response = "[" + rows + "]";
		}
		call.reply("r=0;response=" + response, "UTF-8");
	}

	/** The parts of "LENGTHS;PARTS". */
	static List<String> parts(String s) {
		List<String> parts = new ArrayList<String>();
		int at = s.indexOf(';') + 1;
		for (String length : s.substring(0, at - 1).split(",")) {
			parts.add(s.substring(at, at + Integer.parseInt(length)));
			at += Integer.parseInt(length);
		}
		return parts;
	}

	/** 徐州: the form with its state; the post brings it back with the captcha of the session and the car. */
	private void xuzhou(QueryServer.Call call) throws IOException {
		String session = call.session();
		Map<String, String> params = call.params("UTF-8");
		if (params.containsKey("btnSel") && !(params.get("__VIEWSTATE") + " " + params.get("__EVENTVALIDATION"))
				.equals(state.get("xzjgw" + session))) {
			call.reply(500, "text/html", "Validation of viewstate MAC failed.".getBytes(StandardCharsets.UTF_8));
		} else if (!params.containsKey("btnSel") || !call.server.checkCaptcha(session, params.get("tbCheckCode"))) {
			String viewState = call.server.newToken(), validation = call.server.newToken();
			state.put("xzjgw" + session, viewState + " " + validation);
			call.reply("<html><body>" + (params.containsKey("btnSel") ? "<script>alert('验证码错误！');</script>" : "")
					+ "\n<form method=\"post\" action=\"./\" id=\"form1\">\n"
					+ "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + viewState + "\" />\n"
					+ "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"" + validation + "\" />\n"
					+ "</form></body></html>", "UTF-8");
		} else {
			QueryServer.Car car = byNumber(call.server, params.get("hphm"),
					String.format("%02d", Integer.parseInt(params.get("hpzl"))), params.get("fdjh"));
			StringBuilder html = new StringBuilder("<html><body>\n");
			for (String[] v : car == null ? new ArrayList<String[]>() : car.violations) {
				html.append("<div class=\"divWzInfo\">\n<p>" + v[1] + "</p>\n<p>记分<span class=\"spanWzRed\">" + v[3]
						+ "</span>分，罚款<span class=\"spanWzRed\">" + v[4] + "</span>元</p>\n<p>" + v[2] + "</p>\n<p>" + v[0]
						+ "</p>\n</div>\n");
			}
			call.reply(html.append("</body></html>").toString(), "UTF-8");
		}
	}

	/**
	 * 盐城: a query is answered "请稍候" first and then, asked again in the session, with a table whose first four
	 * rows are title, plate, count and head.
	 */
	private void yancheng(QueryServer.Call call) throws IOException {
		String key = "ycga" + call.session() + call.exchange.getRequestURI().getRawQuery();
		if (state.remove(key) == null) {
			state.put(key, Boolean.TRUE);
			call.reply("<html><body>正在查询，请稍候……</body></html>", "UTF-8");
			return;
		}
		Map<String, String> params = call.params("UTF-8");
		QueryServer.Car car = byNumber(call.server, params.get("id2"), params.get("id"), params.get("id3"));
		if (car == null) {
			call.reply("<html><body>未查到相关信息</body></html>", "UTF-8");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body><table><tr><td colspan=\"8\">盐城市机动车违章查询</td>"
				+ "</tr><tr><td>号牌号码</td><td colspan=\"7\">" + car.plate + "</td>"
				+ "</tr><tr><td>违章记录</td><td colspan=\"7\">" + car.violations.size() + "条</td>"
				+ "</tr><tr><td>序号</td><td>违章时间</td><td>发现机构</td><td>违章地点</td><td>违章行为</td><td>罚款金额</td>"
				+ "<td>是否处理</td><td>是否交款</td>");
		for (int i = 0; i < car.violations.size(); i++) {
			String[] v = car.violations.get(i);
			String done = v[6].equals("1") ? "是" : "否";
			html.append("</tr><tr><td>" + (i + 1) + "</td><td>" + v[0] + "</td><td>" + v[5] + "</td><td>" + v[1] + "</td><td>" + v[2]
					+ "</td><td>" + v[4] + "</td><td>" + done + "</td><td>" + done + "</td>");
		}
		call.reply(html.append("</tr></table></body></html>").toString(), "UTF-8");
	}

	/** The car whose plate ends with the number (a local site's plate field leaves out the province), of the type and engine. */
	static QueryServer.Car byNumber(QueryServer server, String number, String type, String engine) {
		for (QueryServer.Car car : server.cars()) {
			if (car.plate.endsWith(number) && server.find(car.plate, type, engine, null) != null) {
				return car;
			}
		}
		return null;
	}

	static int pages(List<String[]> violations) {
		return (violations.size() + PAGE - 1) / PAGE;
	}
}
