/*
 * Stand-in for the app's own pages (HttpHelper.pagesAddress, SERVER/pages in runs): the update service
 * pages/update.txt (the latest versionName and its download address, from update.txt beside this file:
 * the version, then the download's path on the stand-in, which is not served), the help page
 * pages/help.html (a part for each topic) and the feedback page pages/feedback.html with its form.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

class UpdateSite implements QueryServer.Site {
	private static final String HELP = "<html><head><meta charset=\"UTF-8\"><title>帮助</title></head><body><h1>帮助</h1>"
			+ "<h2 id=\"q2\">发动机号</h2><p>见行驶证的“发动机号码”一栏，按提示填写全部或后几位。</p>"
			+ "<h2 id=\"q3\">车架号</h2><p>见行驶证的“车辆识别代号”一栏，按提示填写全部或后几位。</p>"
			+ "<h2 id=\"q4\">登记证书编号</h2><p>见机动车登记证书首页的编号。</p>"
			+ "<h2 id=\"q8\">网络连接失败</h2><p>请检查网络；查询网站繁忙时请稍后再试。</p>"
			+ "<h2 id=\"q9\">车辆信息不正确</h2><p>请按行驶证核对号牌种类、号牌号码、发动机号和车架号。</p>"
			+ "<h2 id=\"q10\">查询次数超过限制</h2><p>查询网站限制了查询次数，请稍后再试。</p></body></html>";
	private static final String FEEDBACK = "<html><head><meta charset=\"UTF-8\"><title>意见反馈</title></head><body>"
			+ "<h1>意见反馈</h1><form method=\"post\" action=\"feedback\"><textarea name=\"content\"></textarea><br>"
			+ "<input type=\"submit\" value=\"提交\"></form></body></html>";

	@Override
	public boolean answer(QueryServer.Call call) throws IOException {
		if (call.at("pages/update.txt")) {
			List<String> data = Files.readAllLines(new File("stubs/standin/update.txt").toPath(), StandardCharsets.UTF_8);
			call.reply(data.get(0) + "\nhttp://" + call.exchange.getRequestHeaders().getFirst("Host") + "/" + data.get(1), "UTF-8");
		} else if (call.at("pages/help.html")) {
			call.reply(HELP, "UTF-8");
		} else if (call.at("pages/feedback.html")) {
			call.reply(FEEDBACK, "UTF-8");
		} else if (call.at("pages/feedback")) {
			call.reply("<html><head><meta charset=\"UTF-8\"></head><body>感谢您的反馈</body></html>", "UTF-8");
		} else {
			return false;
		}
		return true;
	}
}
