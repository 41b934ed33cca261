/*
 * Stand-in for the violation query sites of 镇江 (www.zjcgs.gov.cn), 大连 (jiaojing.ga.dl.gov.cn), 抚顺
 * (www.fs110.gov.cn), 丹东 (www.dd122.com), 锦州 (www.jzgajx.com), 营口 (www.ykjj.gov.cn) and 辽阳
 * (www.lygajj.gov.cn): their form pages, captchas and result pages, in the layout that the app's
 * parser for each site reads.
 */
package standin;

import static standin.QueryServer.status;
import static standin.QueryServer.violations;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class SitesD implements QueryServer.Site {
	/** 大连 shows this many violations on a page. */
	private static final int PAGE = 2;
	private static final String FS = "ctl00$ContentPlaceHolder1$MoreList1$DrvVio1$";

	/** The ASP.NET form state (hidden input name to value) last served to each session. */
	private final Map<String, Map<String, String>> states = new ConcurrentHashMap<String, Map<String, String>>();
	/** The sessions that have opened the 丹东 query page. */
	private final Set<String> opened = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	@Override
	public boolean answer(QueryServer.Call call) throws IOException {
		if (call.at("jiaojing.ga.dl.gov.cn/images/image.jsp") || call.at("www.jzgajx.com/Admin/imageValidate.aspx")
				|| call.at("www.ykjj.gov.cn/yzheng/code.php")) {
			call.captcha(call.session());
		} else if (call.at("www.zjcgs.gov.cn/wfcx.aspx")) {
			zhenjiang(call);
		} else if (call.at("jiaojing.ga.dl.gov.cn/chaxun/vioVehFind.htm")) {
			dalian(call);
		} else if (call.at("www.fs110.gov.cn/Form/MoreNews.aspx")) {
			fushun(call);
		} else if (call.at("www.dd122.com/pages/xxcx.asp")) {
			opened.add(call.session());
			call.reply("<html><body><form method=\"post\" action=\"chaxun01.asp\"></form></body></html>", "GB2312");
		} else if (call.at("www.dd122.com/pages/chaxun01.asp")) {
			dandong(call);
		} else if (call.at("www.jzgajx.com/page/PeccancyResultForCar.aspx")) {
			jinzhou(call);
		} else if (call.at("www.ykjj.gov.cn/wfcx.php")) {
			yingkou(call);
		} else if (call.at("www.lygajj.gov.cn/wzcx/wzcx.asp")) {
			liaoyang(call);
		} else {
			return false;
		}
		return true;
	}

	/** The hidden inputs of a new form state for the session, one a line. */
	private String formState(QueryServer.Call call, String... names) {
		Map<String, String> state = new HashMap<String, String>();
		StringBuilder inputs = new StringBuilder();
		for (String name : names) {
			state.put(name, call.server.newToken());
			inputs.append("<input type=\"hidden\" name=\"" + name + "\" value=\"" + state.get(name) + "\" />\n");
		}
		states.put(call.session(), state);
		return inputs.toString();
	}

	/** Whether the form brings back the session's state; if not, answers as ASP.NET does. */
	private boolean stateBack(QueryServer.Call call, Map<String, String> params) throws IOException {
		Map<String, String> state = states.get(call.session());
		if (state != null && params.entrySet().containsAll(state.entrySet())) {
			return true;
		}
		call.reply(500, "text/html", "Validation of viewstate MAC failed.".getBytes("UTF-8"));
		return false;
	}

	private static boolean isGet(QueryServer.Call call) {
		return call.exchange.getRequestMethod().equals("GET");
	}

	private static String cell(String text) {
		return "<td>" + text + "</td>";
	}

	/** 镇江: the form takes the plate without its prefix, the plate type as "id:name" and the VIN's last four. */
	private void zhenjiang(QueryServer.Call call) throws IOException {
		if (isGet(call)) {
			call.reply("<html><body><form method=\"post\" action=\"wfcx.aspx\" id=\"form1\">\n"
					+ formState(call, "__VIEWSTATE", "__EVENTVALIDATION") + "</form></body></html>", "UTF-8");
			return;
		}
		Map<String, String> params = call.params("UTF-8");
		if (!stateBack(call, params)) {
			return;
		}
		if (params.get("T_hphm").isEmpty() || params.get("T_clsbdh").isEmpty()) {
			call.reply("<script>alert('号牌号码和车架号不能为空');</script>", "UTF-8");
			return;
		}
		QueryServer.Car car = null;
		for (QueryServer.Car c : call.server.cars()) {
			if (c.plate.substring(2).equals(params.get("T_hphm"))) {
				car = call.server.find(c.plate, params.get("Ddl_hpzl").split(":")[0], null, params.get("T_clsbdh"));
			}
		}
		if (car == null) {
			call.reply("<script>alert('车架号后四位有误');</script>", "UTF-8");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body><table>\n");
		int n = 0;
		for (String[] v : car.violations) {
			html.append("<tr onmouseover=\"this.style.cursor=&#39;hand&#39;;\">\n").append(cell(String.valueOf(++n)))
					.append(cell(v[0])).append(cell(v[2])).append(cell(v[1]))
					.append(cell(status(v))).append("\n</tr>\n");
		}
		html.append("</table>\n").append(n == 0 ? "该车未发现违法行为" : "").append("共" + n + "条违章</body></html>");
		call.reply(html.toString(), "UTF-8");
	}

	/**
	 * 大连: PAGE violations a page. The captcha stays in the session, since the app posts its answer
	 * again for each further page.
	 */
	private void dalian(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("GB2312");
		if (!params.get("yanzhengma").equals(call.server.captchaOf(call.session()))) {
			call.reply("<script>alert('验证号错误');</script>", "GB2312");
			return;
		}
		QueryServer.Car car = call.server.find(params.get("hphm_city") + params.get("hphm"), params.get("hpzl"), null,
				params.get("wfxw"));
		if (car == null) {
			call.reply("<script>alert('车辆识别代码错误');</script>", "GB2312");
			return;
		}
		if (car.violations.isEmpty()) {
			call.reply("<html><body>该车暂无违法记录</body></html>", "GB2312");
			return;
		}
		int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
		StringBuilder html = new StringBuilder("<html><body><table>\n<tr><td>总共" + car.violations.size() + "条记录</td></tr>\n");
		for (String[] v : car.violations.subList(Math.min((page - 1) * PAGE, car.violations.size()),
				Math.min(page * PAGE, car.violations.size()))) {
			html.append("<tr>\n<!-- 违法时间 -->\n").append(cell(v[0])).append("\n<!-- 违法地点 -->\n").append(cell(v[1]))
					.append("\n<!-- 违法行为 -->\n").append(cell(v[2])).append("\n<!-- 发现机关 -->\n").append(cell(v[5]))
					.append("\n</tr>\n");
		}
		call.reply(html.append("</table></body></html>").toString(), "GB2312");
	}

	/** 抚顺: an ASP.NET grid; the plate comes as its first two characters and the rest. */
	private void fushun(QueryServer.Call call) throws IOException {
		if (isGet(call)) {
			call.reply("<html><body><form method=\"post\" action=\"MoreNews.aspx?lx=116\" id=\"aspnetForm\">\n"
					+ formState(call, "__VIEWSTATE", "__EVENTVALIDATION", FS + "GridView$CallbackState")
					+ "</form></body></html>", "UTF-8");
			return;
		}
		Map<String, String> params = call.params("UTF-8");
		if (!stateBack(call, params)) {
			return;
		}
		String plate = params.get(FS + "Drop_CarPai") + params.get(FS + "Text_CarPai");
		List<String[]> violations = violations(call.server.find(plate));
		StringBuilder html = new StringBuilder("<html><body><table>\n");
		int n = 0;
		for (String[] v : violations) {
			html.append("<tr><td class=\"dxgv\" align=\"center\" style=\"border-bottom-width:0px;\">" + ++n
					+ "</td><td class=\"dxgv\">" + plate + "</td><td class=\"dxgv\">" + v[2] + "</td><td class=\"dxgv\">" + v[0]
					+ "</td></tr>\n");
		}
		call.reply(html.append(violations.isEmpty() ? "<tr><td>没有数据</td></tr>" : "").append("</table></body></html>")
				.toString(), "UTF-8");
	}

	/** 丹东: needs the session of the query page; the number in fdjh is the VIN's last four, as the app's form asks. */
	private void dandong(QueryServer.Call call) throws IOException {
		if (!opened.contains(call.session())) {
			call.reply(403, "text/plain", "no session".getBytes("GB2312"));
			return;
		}
		Map<String, String> params = call.params("GB2312");
		if (params.get("fdjh").isEmpty()) {
			call.reply("<script>alert('请输入发动机号');</script>", "GB2312");
			return;
		}
		QueryServer.Car car = call.server.find(params.get("HPHM"), null, null, params.get("fdjh"));
		if (car == null) {
			call.reply("<script>alert('车牌号或发动机号有误');</script>", "GB2312");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body><table>\n");
		int n = 0;
		for (String[] v : car.violations) {
			html.append("<tr>\n<td align=\"center\" nowrap=\"nowrap\" bgcolor=\"#f9f9f9\" class=\"zp_wzcx_z2 \">" + ++n
					+ "</td>\n" + cell(car.plate) + "\n" + cell(v[0]) + "\n" + cell(v[1]) + "\n" + cell(v[3]) + "\n" + cell(v[4])
					+ "\n" + cell("") + "\n" + cell("") + "\n" + cell(v[2]) + "\n</tr>\n");
		}
		call.reply(html.append(n == 0 ? "<tr><td>没有交通违法记录</td></tr>" : "").append("</table></body></html>").toString(),
				"GB2312");
	}

	/** 锦州: a GET with the plate, its type (id and name), the VIN's last six and the captcha answer. */
	private void jinzhou(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("UTF-8");
		if (!call.server.checkCaptcha(call.session(), params.get("ev"))) {
			call.reply("<script>alert('验证码错误');history.back();</script>", "UTF-8");
			return;
		}
		List<String[]> violations = violations(call.server.find(params.get("HM"), params.get("HPZL"), null, params.get("code")));
		StringBuilder html = new StringBuilder("<html><body><table><tr><th>违法时间</th><th>号牌号码</th><th>违法地点</th><th>违法行为</th>");
		for (String[] v : violations) {
			html.append("</tr><tr>").append(cell(v[0])).append(cell(params.get("HM"))).append(cell(v[1])).append(cell(v[2]));
		}
		call.reply(html.append("</tr></table>").append(violations.isEmpty() ? "没有违法记录" : "").append("</body></html>")
				.toString(), "UTF-8");
	}

	/** 营口: a form post with the captcha answer in "yang"; each violation is a small table and a line below it. */
	private void yingkou(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("GB2312");
		if (!call.server.checkCaptcha(call.session(), params.get("yang"))) {
			call.reply("<script>alert('验证码错误');history.back();</script>", "GB2312");
			return;
		}
		List<String[]> violations = violations(call.server.find(params.get("cp"), params.get("lei"), null, params.get("dm")));
		StringBuilder html = new StringBuilder("<html><body>\n");
		int n = 0;
		for (String[] v : violations) {
			html.append("<table height=\"26\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\n<tr>\n<td>&nbsp;" + ++n
					+ "</td>\n<td>&nbsp;" + params.get("cp") + "</td>\n<td>&nbsp;" + v[1] + "</td>\n<td>&nbsp;" + v[0]
					+ "</td>\n<td>" + v[4] + "</td>\n<td>&nbsp;" + v[5] + "</td>\n</tr>\n<tr>\n"
					+ "<td colspan=\"6\"><font color=\"#ff0000\">违法行为：" + v[2] + "</font></td>\n</tr>\n</table>\n");
		}
		call.reply(html.append(violations.isEmpty() ? "无违章记录" : "").append("</body></html>").toString(), "GB2312");
	}

	/** 辽阳: a form post without captcha; rows start with their number cell, then the plate. */
	private void liaoyang(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("GB2312");
		QueryServer.Car car = call.server.find(params.get("cphm"), params.get("cllx"), null, params.get("djh"));
		if (car == null) {
			call.reply("<html><body>车辆信息核查失败</body></html>", "GB2312");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body><table>\n");
		int n = 0;
		for (String[] v : car.violations) {
			html.append("<tr><td height=25  align=center >" + ++n + "</td>" + cell(car.plate) + cell(v[0]) + cell(v[1])
					+ cell("<span>" + v[2] + "</span>") + cell(v[5]) + "</tr>\n");
		}
		call.reply(html.append(n == 0 ? "<tr><td>该车辆无违章信息</td></tr>" : "").append("</table></body></html>").toString(),
				"GB2312");
	}
}
