/*
 * Stand-in for the query sites of Tianjin (111.160.75.94/msfwpt), Chongqing (www.cqjg.gov.cn/cxxt),
 * Shenzhen (www.stc.gov.cn/szwsjj_web), the other Guangdong cities (210.76.69.58/wfcx), Hubei
 * (xxcx.hbsjg.gov.cn:8087/hbjj), Changsha (www.hncsjj.gov.cn/tpfw, GB2312) and Fujian
 * (jjcx.fjgat.gov.cn:800, in Fujian below). Each captcha is bound to the JSESSIONID session.
 */
package standin;

import static standin.QueryServer.status;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

class SitesA implements QueryServer.Site {
	private final Fujian fujian = new Fujian();
	/** The car each session last asked for, on the sites that answer it on a later page. */
	private final Map<String, QueryServer.Car> found = new ConcurrentHashMap<String, QueryServer.Car>();

	@Override
	public boolean answer(QueryServer.Call call) throws IOException {
		if (call.at("111.160.75.94/msfwpt/web.do")) {
			tianjin(call);
		} else if (call.at("www.cqjg.gov.cn/cxxt/captcha-image.html") || call.at("www.stc.gov.cn/szwsjj_web/ImgServlet.action")
				|| call.at("210.76.69.58/wfcx/captcha/_queryCph.jsp") || call.at("xxcx.hbsjg.gov.cn:8087/hbjj/imageServlet1")
				|| call.at("www.hncsjj.gov.cn/tpfw/captcha.action")) {
			call.captcha(call.session());
		} else if (call.at("www.cqjg.gov.cn/cxxt/jdccxjg.html")) {
			chongqing(call);
		} else if (call.at("www.stc.gov.cn/szwsjj_web/jsp/xxcx/jdcjtwfcx.jsp")) {
			call.session();
			call.reply("<html><body><form action=\"../../JdcjtwfcxServlet\" method=\"post\"></form></body></html>", "UTF-8");
		} else if (call.at("www.stc.gov.cn/szwsjj_web/JdcjtwfcxServlet")) {
			shenzhen(call);
		} else if (call.at("210.76.69.58/wfcx/_queryCph.jsp")) {
			guangdong(call);
		} else if (call.at("210.76.69.58/wfcx/cphResultList.jsp")) {
			guangdongList(call);
		} else if (call.at("xxcx.hbsjg.gov.cn:8087/hbjj/querydzjc.do")) {
			hubei(call);
		} else if (call.at("www.hncsjj.gov.cn/tpfw/category.do") && "searchWf".equals(call.params("GB2312").get("method"))) {
			changsha(call);
		} else {
			return fujian.answer(call);
		}
		return true;
	}

	/** The agency as two cells: up to its first 局, and the rest. */
	private static String[] agency(String[] v) {
		int i = v[5].indexOf("局") + 1;
		return new String[] { v[5].substring(0, i), v[5].substring(i) };
	}

	/** The count page, then the image of the session's car's violations. */
	private void tianjin(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("UTF-8");
		String session = call.session();
		if ("createCheckCode".equals(params.get("method"))) {
			call.captcha(session);
		} else if ("plteQueryIllegalDetail".equals(params.get("method"))) {
			QueryServer.Car car = call.server.find(call.server.plate(params.get("hphm")), params.get("cllx"), params.get("fdjh"), null);
			if (!call.server.checkCaptcha(session, params.get("captch"))) {
				call.reply("<script>alert('验证码错误');history.back();</script>", "UTF-8");
			} else if (car == null) {
				call.reply("<script>alert('车辆信息不正确');history.back();</script>", "UTF-8");
			} else {
				found.put("tianjin" + session, car);
				call.reply("<html><body><p>共" + car.violations.size()
						+ "条违法记录</p><img src=\"web.do?method=createImage&flag=0&id=appid\"/></body></html>", "UTF-8");
			}
		} else if ("createImage".equals(params.get("method")) && found.containsKey("tianjin" + session)) {
			call.reply(200, "image/png", image(found.get("tianjin" + session)));
		} else {
			call.reply(404, "text/plain", new byte[0]);
		}
	}

	/** A PNG with one line per violation. */
	private static byte[] image(QueryServer.Car car) throws IOException {
		BufferedImage image = new BufferedImage(640, 30 + 24 * car.violations.size(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
		g.drawString(car.plate, 8, 20);
		int y = 44;
		for (String[] v : car.violations) {
			g.drawString(v[0] + " " + v[1] + " " + v[2] + " " + v[3] + "分 " + v[4] + "元 " + v[5] + " " + status(v), 8, y);
			y += 24;
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** "1" wrong captcha, "3" unknown car, "5" no violations, else rows of quoted values. */
	private void chongqing(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("UTF-8");
		QueryServer.Car car = call.server.find(params.get("hphm"), params.get("hpzl"), null, params.get("vin"));
		if (!call.server.checkCaptcha(call.session(), params.get("yzm"))) {
			call.reply("1", "UTF-8");
		} else if (car == null) {
			call.reply("3", "UTF-8");
		} else if (car.violations.isEmpty()) {
			call.reply("5", "UTF-8");
		} else {
			StringBuilder html = new StringBuilder("<table>");
			int n = 0;
			for (String[] v : car.violations) {
				html.append("<tr><td class=\"xh\" title=\"").append(++n).append("\">").append(n).append("</td>");
				for (String cell : new String[] { v[0], v[1], v[5], v[3], v[4], v[2], "1".equals(v[6]) ? "3" : "1" }) {
					html.append("<td title=\"").append(cell).append("\">").append(cell).append("</td>");
				}
				html.append("</tr>");
			}
			call.reply(html.append("</table>").toString(), "UTF-8");
		}
	}

	/** "2" wrong captcha; rows between a header and a footer row of the same colour. */
	private void shenzhen(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("UTF-8");
		QueryServer.Car car = call.server.find(params.get("CPHM"), params.get("JDCLX"), null, params.get("CJH"));
		if (!call.server.checkCaptcha(call.session(), params.get("YANZHEN"))) {
			call.reply("2", "UTF-8");
		} else if (car == null) {
			call.reply("<script>alert('此车架号与车牌号不匹配');</script>", "UTF-8");
		} else if (car.violations.isEmpty()) {
			call.reply("<table><tr><td>此车没有相关违法信息</td></tr></table>", "UTF-8");
		} else {
			StringBuilder html = new StringBuilder("<table><tr><td>" + car.plate + "</td></tr>");
			for (String[] v : car.violations) {
				html.append("<tr bgcolor=\"#EEF4FD\"><td align='center'>").append(v[0]).append("</td><td align='center'>")
						.append(v[1]).append("</td><td align='center'>").append(v[2]).append("/罚款:").append(v[4])
						.append("/违法记分:").append(v[3]).append("</td><td align='center'>")
						.append("1".equals(v[6]) ? v[5] : "<font color='red'>" + v[5] + "</font>").append("</td></tr>");
			}
			call.reply(html.append("<tr bgcolor=\"#EEF4FD\"><td>共").append(car.violations.size()).append("条</td></tr></table>")
					.toString(), "UTF-8");
		}
	}

	/** "success" (the list follows on cphResultList.jsp), "没有未处理的违法记录", or the error text. */
	private void guangdong(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("UTF-8");
		String session = call.session();
		QueryServer.Car car = call.server.find(call.server.plate(params.get("hphm")), params.get("hpzl"), null, params.get("clsbdh"));
		if (!call.server.checkCaptcha(session, params.get("captcha"))) {
			call.reply("验证码错误", "UTF-8");
		} else if (car == null || !car.djzsbh.endsWith(params.get("djzsbh"))) {
			call.reply("车辆信息不符", "UTF-8");
		} else if (car.violations.isEmpty()) {
			call.reply("没有未处理的违法记录", "UTF-8");
		} else {
			found.put("guangdong" + session, car);
			call.reply("success", "UTF-8");
		}
	}

	/** One cell a line after each row marker: number, time, place, act, fine, status, agency in two cells. */
	private void guangdongList(QueryServer.Call call) throws IOException {
		QueryServer.Car car = found.get("guangdong" + call.session());
		StringBuilder html = new StringBuilder("<table>\n");
		int n = 0;
		for (String[] v : car == null ? new java.util.ArrayList<String[]>() : car.violations) {
			html.append("<tr class=\"zt_listTbody\">\n");
			for (String cell : new String[] { String.valueOf(++n), v[0], v[1], v[2], v[4], status(v), agency(v)[0], agency(v)[1] }) {
				html.append("<td>").append(cell).append("</td>\n");
			}
			html.append("</tr>\n");
		}
		call.reply(html.append("</table>").toString(), "UTF-8");
	}

	/** Each record a marker line, then each value on its own line at the distances the page has. */
	private void hubei(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("UTF-8");
		QueryServer.Car car = call.server.find(params.get("areaForShort") + params.get("carNum"), params.get("brandType"), null,
				params.get("carAuthCode"));
		if (!call.server.checkCaptcha(call.session(), params.get("captcha"))) {
			call.reply("<script>alert('验证码不正确');</script>", "UTF-8");
		} else if (car == null) {
			call.reply("<script>alert('车辆信息有误，请核对后再输入');</script>", "UTF-8");
		} else {
			StringBuilder html = new StringBuilder("<p>最近违章次数:" + car.violations.size() + "次</p>\n");
			int n = 0;
			for (String[] v : car.violations) {
				html.append("<p>第").append(++n).append("次违章记录</p>\n");
				String[] cells = { v[0], v[1], v[2], v[3], v[4], v[5], status(v) };
				int[] gaps = { 14, 9, 5, 6, 5, 8, 9 };
				for (int i = 0; i < cells.length; i++) {
					for (int j = 0; j < gaps[i]; j++) {
						html.append("\n");
					}
					html.append("\t\t").append(cells[i]).append("\n");
				}
			}
			call.reply(html.toString(), "UTF-8");
		}
	}

	/** GB2312; one row a line: time, place, act, fine, agency, status, then the agency's second cell and an empty one. */
	private void changsha(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("GB2312");
		QueryServer.Car car = call.server.find(params.get("cpd") + params.get("hm"), params.get("zl"), params.get("fdj"), null);
		if (!call.server.checkCaptcha(call.session(), params.get("yzm"))) {
			call.reply("<script>alert('验证码错误');</script>", "GB2312");
		} else if (car == null) {
			call.reply("<script>alert('发动机号后五位错误');</script>", "GB2312");
		} else if (car.violations.isEmpty()) {
			call.reply("<p>暂无违法信息</p>", "GB2312");
		} else {
			StringBuilder html = new StringBuilder("<table>\n");
			for (String[] v : car.violations) {
				html.append("<tr style=\"color:#330099;\">");
				for (String cell : new String[] { v[0], v[1], v[2], v[4], agency(v)[0], status(v), agency(v)[1], "" }) {
					html.append("<td align=\"center\">").append(cell).append("</td>");
				}
				html.append("</tr>\n");
			}
			call.reply(html.append("</table>").toString(), "GB2312");
		}
	}

	/**
	 * The Fujian site: the captcha, submit.aspx (a query id, or "code" for a wrong captcha), get.aspx
	 * (the query's state) and result.aspx (six rows a page, later pages by ASP.NET postback with the
	 * page's __VIEWSTATE).
	 */
	static class Fujian implements QueryServer.Site {
		private static final String HOST = "jjcx.fjgat.gov.cn:800/";
		private static final int ROWS = 6;

		/** The car of each query id, null for an unknown car. */
		private final Map<String, QueryServer.Car> queries = Collections.synchronizedMap(new HashMap<String, QueryServer.Car>());
		/** The __VIEWSTATE of each query's result page. */
		private final Map<String, String> viewStates = Collections.synchronizedMap(new HashMap<String, String>());

		@Override
		public boolean answer(QueryServer.Call call) throws IOException {
			Map<String, String> params = call.params("UTF-8");
			String id = params.get("id");
			if (call.at(HOST + "ValidateImage.ashx")) {
				call.captcha(call.session());
			} else if (call.at(HOST + "submit.aspx")) {
				if (!call.server.checkCaptcha(call.session(), params.get("code"))) {
					call.reply("code", "UTF-8");
				} else {
					id = call.server.newToken();
					queries.put(id, call.server.find(params.get("q_hphm"), params.get("q_hpzl"), null, params.get("q_dn")));
					call.reply(id, "UTF-8");
				}
			} else if (call.at(HOST + "get.aspx") && queries.containsKey(id)) {
				QueryServer.Car car = queries.get(id);
				call.reply(car == null ? "001" : car.violations.isEmpty() ? "not" : "ok", "UTF-8");
			} else if (call.at(HOST + "result.aspx") && queries.get(id) != null) {
				if (!viewStates.containsKey(id)) {
					viewStates.put(id, call.server.newToken());
				}
				String page = params.get("__EVENTARGUMENT");
				if (page != null && !viewStates.get(id).equals(params.get("__VIEWSTATE"))) {
					call.reply(500, "text/plain", new byte[0]);
				} else {
					call.reply(result(id, queries.get(id).violations, page == null ? 1 : Integer.parseInt(page)), "UTF-8");
				}
			} else {
				return false;
			}
			return true;
		}

		private String result(String id, List<String[]> violations, int page) {
			StringBuilder html = new StringBuilder("<html><body><form method=\"post\" action=\"result.aspx?id=" + id + "&amp;t=5\">\n");
			html.append("<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"").append(viewStates.get(id)).append("\" />\n");
			html.append("<table>\n");
			for (int i = (page - 1) * ROWS; i < Math.min(page * ROWS, violations.size()); i++) {
				String[] v = violations.get(i);
				html.append("<tr class=\"dgItem\">\n<td>").append(i + 1).append("</td><td>").append(v[0].replace(" ", "<br>"))
						.append("</td><td>").append(v[1]).append("</td><td>").append(v[2]).append("</td><td>").append(v[4])
						.append("</td><td>").append(v[3]).append("</td><td>").append(status(v)).append("</td>\n</tr>\n");
			}
			int pages = (violations.size() + ROWS - 1) / ROWS;
			html.append("</table>\n<div id=\"ctl00_ContentPlaceHolder1_GridControl1_AspNetPager1\">\n<span>第").append(page)
					.append("页</span>\n共").append(pages).append("页 共").append(violations.size()).append("条记录\n</div>\n");
			return html.append("</form></body></html>").toString();
		}
	}
}
