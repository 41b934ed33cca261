/*
 * Stand-in for the JSONP traffic API that many query classes use: the captcha token
 * (.../pae/component/api/spam?fun=getcode), its image, and the query (.../traffic.pae.baidu.com/data/query).
 */
package standin;

import java.io.IOException;
import java.util.Map;

class TrafficApi implements QueryServer.Site {
	private static final String SPAM = "sp0.baidu.com/9_Q4sjW91Qh3otqbppnN2DJv/pae/component/api/spam";

	@Override
	public boolean answer(QueryServer.Call call) throws IOException {
		Map<String, String> params = call.params("UTF-8");
		if (call.at(SPAM) && "getcode".equals(params.get("fun"))) {
			String token = call.server.newToken();
			call.server.newCaptcha(token);
			String img = "https://" + SPAM + "?fun=getimg&code=" + token;
			call.reply(params.get("cb") + "({\"status\":0,\"data\":{\"code\":" + QueryServer.json(token) + ",\"img_url\":"
					+ QueryServer.json(img) + "}})", "UTF-8");
		} else if (call.at(SPAM) && "getimg".equals(params.get("fun")) && call.server.captchaOf(params.get("code")) != null) {
			call.reply(200, "image/png", QueryServer.png(call.server.captchaOf(params.get("code"))));
		} else if (call.at("traffic.pae.baidu.com/data/query")) {
			call.reply(params.get("cb") + "(" + query(call.server, params) + ")", "UTF-8");
		} else {
			return false;
		}
		return true;
	}

	/** Status 1 for a wrong token or code, else the car's violations (none for an unknown car). */
	private String query(QueryServer server, Map<String, String> params) {
		if (!server.checkCaptcha(params.get("token"), params.get("vcode"))) {
			return "{\"status\":1,\"msg\":\"验证码错误\"}";
		}
		QueryServer.Car car = server.find(params.get("hphm"), params.get("hpzl"), params.get("engine"), params.get("body"));
		StringBuilder lists = new StringBuilder();
		for (String[] v : car == null ? new java.util.ArrayList<String[]>() : car.violations) {
			lists.append(lists.length() > 0 ? "," : "").append("{\"time\":").append(QueryServer.json(v[0]))
					.append(",\"address\":").append(QueryServer.json(v[1])).append(",\"violation_type\":")
					.append(QueryServer.json(v[2])).append(",\"point\":").append(QueryServer.json(v[3])).append(",\"fine\":")
					.append(QueryServer.json(v[4])).append(",\"agency\":").append(QueryServer.json(v[5]))
					.append(",\"handled\":").append(v[6]).append("}");
		}
		return "{\"status\":0,\"data\":{\"lists\":[" + lists + "]}}";
	}
}
